// Stand-in for the Nokia device API (com.nokia.mid.ui), which no registry serves: DirectGraphics over a
// MIDP Graphics. A polygon is filled through one RGB image of its bounds, so the alpha byte is
// honoured (MicroEmulator's drawRGB draws it opaque); images are drawn without manipulation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
			{
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++)
				{
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				if (right <= left || bottom <= top)
					return;
				int[] pixels = new int[(right - left) * (bottom - top)];
				for (int y = top; y < bottom; y++)
					for (int x = left; x < right; x++)
						if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, x, y))
							pixels[(y - top) * (right - left) + x - left] = argbColor;
				g.drawImage(Image.createRGBImage(pixels, right - left, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				g.drawImage(img, x, y, anchor);
			}
		};
	}

	// Even-odd test of the pixel centre against the polygon's edges.
	private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int x, int y)
	{
		boolean in = false;
		double px = x + 0.5, py = y + 0.5;
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			double xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
			if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}
}
