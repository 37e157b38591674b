package GameApplication.NinjaMission;

import IxneFen.GameScreen;
import IxneFen.GameEnvironment.GameObject2D;
import IxneFen.GameEnvironment.Scene;

public class Stage extends Scene 
{
public NinjaEnemy enemies[] = null;
public GameObject2D.ActiveBlock item = null;
private NinjaStage stage = null;

public Stage(short offsetX, short endX, 
	GameObject2D.Block obstacles[], GameObject2D.Block walls[], GameObject2D.ActiveBlock mechanisms[], 
	GameObject2D.Block platforms[], GameObject2D.ActiveBlock interactives[], GameObject2D.Block barrier,
	NinjaEnemy m[], GameObject2D.ActiveBlock i, NinjaStage ninjaStage)
	{
	super(offsetX, endX, obstacles, walls, mechanisms, platforms, interactives, barrier);
	enemies = m; item = i; stage = ninjaStage;
	}

/**
 * Saves the old bounds and kind, then sets the new kind; only the right edge changes after that,
 * and the saved values are not read again. Kinds 7, 9 and 11 give a 5-pixel-wide box and kinds
 * 8, 10 and 12 give a 19-pixel-wide box, both measured from the unchanged left edge. Any other
 * kind keeps the old right edge.
 */
public void setKind(GameObject2D.ActiveBlock obj, byte kind)
	{
	// Remember previous values
	short l = obj.left; short r = obj.right; short t = obj.top; short b = obj.bottom; byte p = obj.kind;
	obj.kind = kind;
	// The right edge depends on the facing of the new kind
	switch (kind)
		{
		case 7:
		case 9:
		case 11: { obj.right = (short)(l + 5); } break;
		case 8:
		case 10:
		case 12: { obj.right = (short)(l + 19); } break;
		}
	}
public void drawScene(short cam_x, short cam_y)
	{
	// World coordinates are changed to screen space by subtracting the camera and adding the clip
	// origin. For example, with cam_x 100 and clip x 8, a left edge of 150 is drawn at 58. Every
	// result is cast to short, so a coordinate outside the short range wraps around.
	int x = GameScreen.getClipX(), y = GameScreen.getClipY(), w = GameScreen.getClipWidth(), h = GameScreen.getClipHeight();
	// right and bottom mark the visible world edge, but nothing below reads them, so every object
	// is drawn whether or not it is on screen.
	short right  = (short)(cam_x + w), bottom = (short)(cam_y + h);
	short l, r, t, b;
	// The index is a byte, so each loop below can reach at most 127 elements before i wraps to a
	// negative value.
	byte i;
	// Ground
	if (platforms != null)
		for (i = 0; i < platforms.length; ++i) 
			{
			l = (short)(platforms[i].left - cam_x + x); r = (short)(platforms[i].right - cam_x + x); 
			t = (short)(platforms[i].top - cam_y + y); b = (short)(platforms[i].bottom - cam_y + y);
			byte type =  platforms[i].kind;
			switch (type)
				{
				// These ground types first draw a 15-pixel strip above the top edge, then all of
				// them share the body fill and the top line drawn after the inner switch.
				case 2:
				case 3:
				case 4: 
				case 7:
				case 8: 
				case 9:
					switch (type)
					{
					case 2: GameScreen.setColorRgb(85, 69, 16); GameScreen.fillRect(l, t - 15, r - l, 15); break;
					case 3: GameScreen.setColorRgb(102, 102, 102); GameScreen.fillRect(l, t - 15, r - l, 15); break;
					case 4: GameScreen.setColorRgb(127, 32, 32); GameScreen.fillRect(l, t - 15, r - l, 15); break;
					case 7: GameScreen.setColorRgb(90, 185, 53); 
								// The column starts at the camera's top, shifted right by 6. Its
								// height is the world top value, not a screen value, so it runs
								// from world row 0 down to this ground's top.
								GameScreen.fillRect(l + 6, -cam_y + y, r - l, platforms[i].top);
								GameScreen.setColorRgb(17, 162, 3); 
								GameScreen.fillRect(l + 6, t - 15, r - l, 15);
								break;
					case 8: GameScreen.setColorRgb(39, 151, 217);
								GameScreen.fillRect(l + 6, -cam_y + y, r - l, platforms[i].top);
								GameScreen.setColorRgb(29, 85, 164);
								GameScreen.fillRect(l + 6, t - 15, r - l, 15);								
							break;
					case 9: GameScreen.setColorRgb(185, 53, 88); 
								GameScreen.fillRect(l + 6, -cam_y + y, r - l, platforms[i].top);
								GameScreen.setColorRgb(169, 0, 4);
								GameScreen.fillRect(l + 6, t - 15, r - l, 15);								
							break;
					}
				GameScreen.setColorRgb(28, 89, 88);	
				GameScreen.fillRect(l, t, r - l, b - t);
				GameScreen.setColorRgb(36, 0, 0);
				GameScreen.drawLine(l, t, r - 2, t);
				break;
				// A plank is drawn only 4 plus 3 pixels deep no matter what the box's bottom is.
				// The same drawing is used for wall kind 5.
				case 5: GameScreen.setColorRgb(143, 90, 41); // Wooden plank
					GameScreen.fillRect(l, t, r - l, 4);
					GameScreen.setColorRgb(109, 153, 163);
					GameScreen.fillRect(l + 3, t + 4, r - l - 6, 3);
					GameScreen.setColorRgb(241, 217, 189);
					GameScreen.drawLine(l + 1, t + 1, r - 1, t + 1);
					GameScreen.setColorRgb(44, 10, 0);
					GameScreen.drawRect(l, t, r - l, 4);
					GameScreen.setColorRgb(16, 45, 86);
					GameScreen.drawRect(l + 3, t + 4, r - l - 6, 3);
					break;
				}
		
			}
	// Exit
	if (barrier != null)
		{
		l = (short)(barrier.left - cam_x + x); r = (short)(barrier.right - cam_x + x); 
		t = (short)(barrier.top - cam_y + y); b = (short)(barrier.bottom - cam_y + y);
		switch (barrier.kind)
			{
			case 6:
				GameScreen.setColorRgb(157, 115, 72);
				GameScreen.fillRect(l, t, r - l, b - t);	
				GameScreen.setColorRgb(51, 0, 0);
				GameScreen.drawRect(l, t, r - l, b - t);
				break;
			}
		}
	// Obstacles
	if (obstacles != null)
		for (i = 0; i < obstacles.length; ++i) 
			{
			l = (short)(obstacles[i].left - cam_x + x); r = (short)(obstacles[i].right - cam_x + x); 
			t = (short)(obstacles[i].top - cam_y + y); b = (short)(obstacles[i].bottom - cam_y + y);
			switch (obstacles[i].kind)
				{
				case 1:
					// tileImages is indexed by fixed positions, so the NinjaStage instance must
					// hold at least 10 tile images. A null stage field fails here the first time
					// a tile is drawn.
					GameScreen.drawImage(stage.tileImages[6], l, t, 20);
				break;
				case 2:
					GameScreen.drawImage(stage.tileImages[6], l, t, 20);
					GameScreen.setColor(0);
					// A line runs left from the middle of the tile by 6 pixels and up to 24 pixels
					// above the top, then tileImages[5] hangs 10 pixels left and 30 pixels above
					// the tile.
					GameScreen.drawLine(l, (t + b)/2, l - 6, (t + b)/2);
					GameScreen.drawLine(l - 6, t - 24, l - 6, (t + b)/2);
					GameScreen.drawImage(stage.tileImages[5], l - 10, t - 30, 20);
					break;
				case 3:
					GameScreen.setColorRgb(192, 192, 192);
					GameScreen.fillRect(l + 2, t + 2, 3, b - t - 4);
					GameScreen.drawRect(l, t, 7, b - t);
					GameScreen.setColor(0xffffff);
					GameScreen.drawRect(l + 1, t + 1, 5, b - t - 2);
					break;
				case 4:
					GameScreen.drawImage(stage.tileImages[9], l, t, 20);
					break;
				}
			}
	// Walls
	if (walls != null)
		for (i = 0; i < walls.length; ++i) 
			{
			l = (short)(walls[i].left - cam_x + x); r = (short)(walls[i].right - cam_x + x); 
			t = (short)(walls[i].top - cam_y + y); b = (short)(walls[i].bottom - cam_y + y);
			switch (walls[i].kind)
				{
				case 1:
				case 10:
				case 11:
					// Repeat the tile once, twice or three times
					short step = (short)(stage.tileImages[2].getWidth() - 5); byte iter = 0;
					if (walls[i].kind == 1) iter = 1;
					if (walls[i].kind == 10) iter = 2;
					if (walls[i].kind == 11) iter = 3;
					for (short k = 0; k < iter; k++) 
						GameScreen.drawImage(stage.tileImages[2], l + k * step, t, 20);					
					break;
				case 5: 
					GameScreen.setColorRgb(143, 90, 41); // Wooden plank
					GameScreen.fillRect(l, t, r - l, 4);
					GameScreen.setColorRgb(109, 153, 163);
					GameScreen.fillRect(l + 3, t + 4, r - l - 6, 3);
					GameScreen.setColorRgb(241, 217, 189);
					GameScreen.drawLine(l + 1, t + 1, r - 1, t + 1);
					GameScreen.setColorRgb(44, 10, 0);
					GameScreen.drawRect(l, t, r - l, 4);
					GameScreen.setColorRgb(16, 45, 86);
					GameScreen.drawRect(l + 3, t + 4, r - l - 6, 3);
					break;
				}
			}
	// Blocks
	if (mechanisms != null)
		for (i = 0; i < mechanisms.length; ++i) 
			{
			l = (short)(mechanisms[i].left - cam_x + x); r = (short)(mechanisms[i].right - cam_x + x); 
			t = (short)(mechanisms[i].top - cam_y + y); b = (short)(mechanisms[i].bottom - cam_y + y);
			switch (mechanisms[i].kind)
				{
				case 5: case 6:
					GameScreen.drawImage(stage.tileImages[0], l, t, 20);
					break;
				case 7:
					// The middle argument picks which cell of tileImages[1] is drawn, 0 or 1, out
					// of a strip of 2 cells.
					GameScreen.drawTiledImage(stage.tileImages[1], 0, 2, l, t);
					break;
				case 8:
					GameScreen.drawTiledImage(stage.tileImages[1], 1, 2, l, t);
					break;
				case 9:
					GameScreen.drawTiledImage(stage.tileImages[1], 0, 2, l, t);
					GameScreen.setColorRgb(41, 181, 254);
					// Kinds 9 to 12 repeat the cells used by 7 and 8 and add a 2-pixel-high strip
					// 17 pixels down, blue for 9 and 10 and red for 11 and 12.
					GameScreen.fillRect(l, t + 17, 2, 2);
					break;
				case 10:
					GameScreen.drawTiledImage(stage.tileImages[1], 1, 2, l, t);
					GameScreen.setColorRgb(41, 181, 254);
					GameScreen.fillRect(l + 7, t + 17, 1, 2);
					GameScreen.fillRect(l + 9, t + 17, 6, 2);
					break;
				case 11:
					GameScreen.drawTiledImage(stage.tileImages[1], 0, 2, l, t);
					GameScreen.setColorRgb(225, 22, 36);
					GameScreen.fillRect(l, t + 17, 2, 2);
					break;
				case 12:
					GameScreen.drawTiledImage(stage.tileImages[1], 1, 2, l, t);
					GameScreen.setColorRgb(225, 22, 36);
					GameScreen.fillRect(l + 7, t + 17, 1, 2);
					GameScreen.fillRect(l + 9, t + 17, 6, 2);
					break;
				}
			}
	// Props
	if (interactives != null)
		for (i = 0; i < interactives.length; ++i) 
			{
			l = (short)(interactives[i].left - cam_x + x); r = (short)(interactives[i].right - cam_x + x); 
			t = (short)(interactives[i].top - cam_y + y); b = (short)(interactives[i].bottom - cam_y + y);
			switch (interactives[i].kind)
				{
				case 1: 
				case 9: 
					// Stack the tile vertically once or twice
					byte iter = 1;
					if (interactives[i].kind == 9) iter = 2;
					// Copies are stacked 40 pixels apart, so kind 9 covers 80 pixels when the
					// tile is 40 pixels high.
					for (byte k = 0; k < iter; k++) GameScreen.drawImage(stage.tileImages[4], l, t + k * 40, 20); 
					break;
				case 2: 
					GameScreen.drawImage(stage.tileImages[7], l, t, 20);
					break;
				case 3: case 4: case 5:
				case 6: case 7: case 8: {
					GameScreen.drawImage(stage.tileImages[3], l, t, 20);
					// The box drawn above the prop is picked by link, not kind. A link
					// outside 1 to 4 draws the base tile only.
					switch (interactives[i].link)
						{
						case 1: GameScreen.drawTiledImage(stage.tileImages[8], 1, 4, l, t - 15); break;
						case 2: 
								GameScreen.setColorRgb(134, 218, 101); GameScreen.fillRect(l, t - 15, 10, 7);
								GameScreen.setColorRgb(74, 171, 36); GameScreen.drawLine(l + 3, t - 15 + 2, l + 8, t - 15 + 2);
								GameScreen.drawLine(l + 3, t - 15 + 4, l + 8, t - 15 + 4);
								GameScreen.setColorRgb(36, 36, 36); GameScreen.drawRect(l, t - 15, 10, 7);
								break;
						case 3: 
								GameScreen.setColorRgb(87, 135, 219); GameScreen.fillRect(l, t - 15, 10, 7);
								GameScreen.setColorRgb(0, 75, 207); GameScreen.drawLine(l + 3, t - 15 + 2, l + 8, t - 15 + 2);
								GameScreen.drawLine(l + 3, t - 15 + 4, l + 8, t - 15 + 4);
								GameScreen.setColorRgb(36, 36, 36); GameScreen.drawRect(l, t - 15, 10, 7);
								break;
						case 4: 
								GameScreen.setColorRgb(229, 120, 101); GameScreen.fillRect(l, t - 15, 10, 7);
								GameScreen.setColorRgb(207, 32, 0); GameScreen.drawLine(l + 3, t - 15 + 2, l + 8, t - 15 + 2);
								GameScreen.drawLine(l + 3, t - 15 + 4, l + 8, t - 15 + 4);
								GameScreen.setColorRgb(36, 36, 36); GameScreen.drawRect(l, t - 15, 10, 7);
								break;
						} 
					} break;
				}
			}
	// Item
	if (item != null)
		{
		l = (short)(item.left - cam_x + x); r = (short)(item.right - cam_x + x); 
		t = (short)(item.top - cam_y + y); b = (short)(item.bottom - cam_y + y);
		// Item kinds 11, 13 and 14 use cells 0, 2 and 3 of tileImages[8]; cell 1 of that image is
		// drawn for prop link 1. An item with any other kind is not drawn.
		switch (item.kind)
				{
				case 11:
						GameScreen.drawTiledImage(stage.tileImages[8], 0, 4, l, t);
					break;
				case 13:
						GameScreen.drawTiledImage(stage.tileImages[8], 2, 4, l, t);
					break;
				case 14: 
						GameScreen.drawTiledImage(stage.tileImages[8], 3, 4, l, t);
					break;
				}
		}
	}
}
