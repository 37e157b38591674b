// Stand-in for the Nokia device API (com.nokia.mid.ui), which no registry serves: the calls the games make.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only two of Nokia's methods are declared, and none of its manipulation constants.
 */
public interface DirectGraphics
{
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
