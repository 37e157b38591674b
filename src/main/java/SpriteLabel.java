/*
 * Holds one on-screen marker for a world object: a sprite cut from a sheet, an optional icon
 * chosen by state, and an optional short text label. setPosition turns world coordinates into
 * screen offsets. The three draw methods add those offsets to a camera position ax, ay. Each draw
 * is clipped to a 176-pixel-wide area that loses 14 pixels of height while the game's message
 * timer is positive. setState must receive a FRAMES row index or -99 before drawIcon runs.
 * setSprite supplies the sprite cell and also the anchor that the unboxed label reuses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteLabel
{
  private int state;
  private Image spriteSheet;
  private Image icon;
  private String text;
  /**
   * A negative width draws the sprite mirrored; its absolute value is the cell width.
   */
  private int width;
  private int height;
  private int anchorX;
  private int anchorY;
  private int srcX;
  private int srcY;
  private boolean hasText;
  private boolean boxed;
  private int screenX;
  private int screenY;
  private int groundOffsetY;
  private int tick;
  private int iconOffsetY;

  private int xOffset;
  private int offsetY;

  private int facing;
  private int worldY;
  private boolean visible;
  private boolean blinking;
  private int slot;
  
  /**
   * Icon cells in the icon image, one row per state: source x, y, width, height, then anchor
   * offsets subtracted from the draw point.
   */
  private static final int[][] FRAMES={
    // x  y  w  h  ax ay
    {  40,  8, 22, 12, 11, 6  },
    {  16,  0, 28,  9, 14, 4  },
    {  40,  0,  7,  7,  3, 3  },
    {  47,  0,  7,  5,  4, 46 },
    {   0,  0,  2,  5,  4, 46 },
    {  40, 20, 22, 12, 11, 6  },
  };
  
  SpriteLabel()
  {
    visible=false;
    hasText=false;
    blinking=false;
    state=0;
    tick=0;
  }

  public static void warmUp ()
  {
    // Does nothing.
  }
  
  void setImages (Image sheet, Image icon)
  {
    this.spriteSheet=sheet;
    this.icon=icon;
  }

  int getXOffset()
  {
    return xOffset;
  }

  int getWorldY()
  {
    return worldY;
  }

  int getGroundOffsetY()
  {
    return groundOffsetY;
  }

  int getSlot()
  {
    return slot;
  }

  int getScreenX()
  {
    return screenX;
  }
  
  int getScreenY()
  {
    return screenY;
  }
  
  int getWidth()
  {
    return width;
  }
  
  int getHeight()
  {
    return height;
  }
  
  void setState (int state)
  {
    // -99 hides the marker but is still stored as state; drawIcon returns before it would index
    // FRAMES with it.
    if (-99==state)
      visible=false;
    else visible=true;
    
    if ((3==state)||(4==state))
      blinking=true;
    else blinking=false;
    
    this.state=state;
  }
  
  void setText (String text, boolean boxed)
  {
    this.boxed=boxed;
    // A null text hides the label but keeps the previous string.
    if (null==text)
      {
	hasText=false;
      }
    else
      {
	this.text=text;
	hasText=true;
      }
  }

  void setPosition (int x, int y, int z)
  {
    this.worldY=y;
    
    // The shift applies after the multiply, so this is 140*(3x+3y)>>10, then /100.
    this.xOffset=140*((x*3)+(y*3))>>10;
    // For example, x=51200 and y=0 give 140*153600>>10 = 21000, so xOffset is 210; offsetY and
    // groundOffsetY below both come to 70.
    this.xOffset/=100;
    
    // Here the shift happens before the multiply, so the low 10 bits are dropped first.
    this.offsetY=140*((x-y-z)>>10);
    this.offsetY/=100;
    
    this.groundOffsetY=140*((x-y)>>10);
    this.groundOffsetY/=100;

    if (visible)
      {
	// The icon's offset updates only while visible, so a hidden marker keeps its last value.
	this.iconOffsetY=140*((x-y)>>10);
	this.iconOffsetY/=100;
      }
  }
  
  void drawIcon (Graphics g, int ax, int ay)
  {
    if (!visible) return;
    int x=FRAMES[state][0];
    int y=FRAMES[state][1];
    int w=FRAMES[state][2];
    int h=FRAMES[state][3];
    int anchorX=FRAMES[state][4];
    int anchorY=FRAMES[state][5];
    if (blinking)
      {
	// Hits a return every other call, so a blinking icon shows on alternate frames.
	if (tick>=1)
	  {
	    tick=0;
	    return;
	  } else tick++;
      }
    
    // The screen position starts from a base of 302 and moves right as xOffset exceeds the
    // camera's ax; vertically the icon follows iconOffsetY rather than offsetY.
    int drawX=302-(ax-xOffset);
    drawX-=anchorX;
    int drawY=155-ay+this.iconOffsetY;
    drawY-=anchorY;

    // The clip is reset on every call because clipRect below only narrows it.
    g.setClip(0, 12, 176, 170-((Basketball.game.messageTimer>0)?14:0));
    
    g.clipRect(drawX,drawY,w,h);
    g.drawImage(icon,drawX-x,drawY-y,0);
  }

  void drawLabel (Graphics g, BitmapFont f, int ax, int ay)
  {
    if (!hasText) return;
    int x;
    int y;

    g.setClip(0, 12, 176, 170-((Basketball.game.messageTimer>0)?14:0));

    if (boxed)
      {
	x=302-(ax-xOffset);
	x-=4;
	y=155-ay+this.offsetY;
	y+=4;
	g.setColor(0);
	// A 1-pixel black border around an 11 by 7 blue box, behind the white label text.
	g.fillRect(x-1, y-1, 13, 9); // hard-coded
	g.setColor(255);
	g.fillRect(x, y, 11, 7); // hard-coded
      }
    else
      {
	x=302-(ax-xOffset);
	// Uses the sprite anchor set by setSprite, not an icon frame's anchor.
	x-=anchorX;
	y=155-ay+this.offsetY-anchorY+4;
      }
    // Draws at most the first two characters, top-left aligned.
    f.drawString(g,x,y,text,2,0);
  }

  void drawSprite (Graphics g, int ax, int ay)
  {
    int w=Basketball.abs(width);
    try
      {
        // screenX and screenY are kept in fields so getScreenX and getScreenY report where the
        // sprite was last placed.
        screenX=302-(ax-xOffset);
        screenX-=anchorX;
        screenY=155-ay+this.offsetY;
        screenY-=anchorY;
        g.setClip(0, 12, 176, 170-((Basketball.game.messageTimer>0)?14:0));
        g.clipRect(screenX,screenY,w,height);
        // A negative width draws the region mirrored; otherwise the whole sheet is offset and
        // clipped to the cell.
        if (width<0)
          {
            g.drawRegion
              (spriteSheet, srcX, srcY, w, height, Sprite.TRANS_MIRROR,
               screenX,screenY, 0);
          }
        else
          {
            g.drawImage
              (spriteSheet, screenX-srcX, screenY-srcY, 0);
          }
      }
    catch (Exception e)
      {
      }
  }

  void setSprite (int x, int y, int w, int h, int anchx, int anchy, int dir)
  {
    srcX=x;
    srcY=y;
    width=w;
    height=h;
    anchorX=anchx;
    anchorY=anchy;
    facing=dir;
  }
}
