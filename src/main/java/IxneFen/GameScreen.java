/*
 * Abstract full-screen canvas that runs a repaint loop on its own thread, paced by the static
 * frameDelay, and tracks a byte state code with its previous value. Static drawing helpers all
 * work on the Graphics stored by setGraphics, so a subclass must call that in paint before using
 * any of them. Text is drawn from bitmap font strips loaded in start(). List helpers keep
 * listItems and a scrollOffset that is a pixel offset for scroll and drawMenu but the selected
 * index for moveSelection and drawItems. The graphics, colour and font statics are shared by every
 * instance.
 */
package IxneFen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas implements Runnable
{
	// Key constants
	public final int keyUp = -1;
	public final int keyDown = -2;
	public final int keyLeft = -3;
	public final int keyRight = -4;
	public final int keyFire = -5;
	public final int keySoftLeft = -6;
	public final int keySoftRight = -7;
	
	// Panel size
	public int panelWidth = 128;
	/**
	 * Used by getPanelY to centre the panel vertically.
	 */
	public int panelHeight = 128;
	
	// Application thread
	private Thread thread = null;
    /**
     * Minimum milliseconds per frame in run(); static, so the MIDlet constructor sets it before
     * any canvas starts, and at 0 the wait loop is skipped.
     */
    public static short frameDelay = 0;
	public SoundManager soundManager = null;
	/**
	 * Checked once per frame by run(); clearing it ends the loop after the current frame.
	 */
	public boolean running = true;
	
	// Public methods responsible for initialization
	public abstract void init();
	
	// Graphics and direct graphics class objects
	private static Graphics graphics = null;
	private static DirectGraphics directGraphics = null;
	/**
	 * Last colour set, kept as ARGB so fillRect can tell from its top byte whether to blend.
	 */
	private static int color = 0;
	
	// Font images
	private static Image[] fontImages;
	
	/* Method responsible for dimension of the panel in Y axis */
	public int getPanelY()
	{
		// For a 208-pixel-high screen this gives (208 - 128) / 2 = 40; it goes negative on screens
		// shorter than the panel.
		return (getHeight() - panelHeight) / 2;
	}
	
	/* Method responsible for offset in y axis to fit different screen sizes */
	public int getLayoutOffset()
	{
		return 0;
	}
	
	/* Set sound manager */
	public void setSoundManager(SoundManager soundManager)
	{
		this.soundManager = soundManager;
	}
	
	/* Main application method for start screen */
	public synchronized void start()
	{
		// Initialize font images
		fontImages = new Image[2];
		// loadImage yields null for a resource it cannot load, and that null is stored as the font
		// entry.
		fontImages[0] = GameScreen.loadImage("/other/font01.png");
		fontImages[1] = GameScreen.loadImage("/other/font02.png");
		
		// Load settings
		if(soundManager != null)
			soundManager.loadSettings();
		
		// Start thread
		thread = new Thread(this);
		// The loop thread starts before init() runs, so the first repaints can happen while init()
		// is still working.
		thread.start();
		
		// Initialize application
		init();
	}
	
	/**
	 * Each frame refreshes the lights, requests a repaint and then waits out the rest of
	 * frameDelay measured from the frame start; with a delay of 120 and 10 ms spent, it waits 110
	 * ms.
	 */
	public void run() 
	{
		while(running) 
		{
			if(soundManager != null) 
                soundManager.turnOnLights();
			
			long t1 = System.currentTimeMillis();
            repaint();
            
            long t2;
            // Rechecks the elapsed time after each wait because wait can return early; exceptions
            // from it are swallowed and the loop continues.
            while ((t2 = (System.currentTimeMillis() - t1)) < frameDelay) 
            {
                try 
                {
                    synchronized(this) 
                    {
                        wait(frameDelay - t2);
                    }
                    
                } 
                catch (Exception e) 
                {
                }
            }
		}
	}
	
	/* Game state tracking */
	public long frameTime;
	public long stateStartTime;
	public byte stateCode;
	public byte previousState;
	/**
	 * Both setters raise this flag; nothing in this class clears it.
	 */
	public boolean stateChanged = false;
	
	/* Set game state */
	public void setState(byte stateCode_)
	{
		stateChanged = true;
		// Unlike changeState, the new code also becomes previousState, so no earlier state is
		// kept.
		previousState = stateCode_;
		stateCode = stateCode_;
	}
	
	/* Set game state, remembering the previous one */
	public void changeState(byte stateCode_)
	{
		stateChanged = true;
		previousState = stateCode;
		stateCode = stateCode_;
	}
	
	/* Hide notify - indicate that application is paused */
	public void hideNotify()
	{
		// When the canvas is hidden in state 75 it moves to state 70, keeping 75 as previousState.
		if(stateCode == 75)
		    changeState((byte) 70);
		super.hideNotify();
	}
	
	/* Show notify - indicate that application is resumed */
	public void showNotify()
	{
		
	}
	
	/* Set graphics context - must be called in paint method */
	public static void setGraphics(Graphics g)
	{
		graphics = g;
		// Both objects are replaced on every call; every static helper below dereferences them, so
		// none works before the first call.
		directGraphics = DirectUtils.getDirectGraphics(g);
	}
	
	/* Helper methods delegated to the graphics object */
	public static void drawImage(Image img, int x, int y, int anchor)
	{
		graphics.drawImage(img, x, y, anchor);
	}
	
	public static void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);		
	}
	
	public static void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}
	
	public static void fillRect(int x, int y, int width, int height)
	{
		// True when the alpha byte is below 0xFF, so 0x80000000 is filled as a blended polygon and
		// 0xFFFF0000 with a plain fillRect.
		if (lessThanUnsigned(color, -16777216))
		{
			int xpos[] = { x, x, x+width, x+width };
			int ypos[] = { y, y+height, y+height, y };
			directGraphics.fillPolygon(xpos,0,ypos,0,4,color);
		}
		else
		{
			graphics.fillRect(x, y, width, height);
		}
	}
	
	public static int getClipHeight()
	{
		return graphics.getClipHeight();
	}
	
	public static int getClipWidth()
	{
		return graphics.getClipWidth();
	}
	
	public static int getClipX()
	{
		return graphics.getClipX();
	}
	
	public static int getClipY()
	{
		return graphics.getClipY();
	}
	
	public static void setClipRect(int x, int y, int width, int height)
	{
		// setClip followed by clipRect with the same rectangle leaves exactly that rectangle,
		// replacing the caller's clip instead of narrowing it.
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}
	
	public static void setColor(int rgb)
	{
		color = rgb;
		// Values with an empty top byte become opaque: 0x00FF0000 minus 0x01000000 wraps to
		// 0xFFFF0000.
		if (lessThanUnsigned(color, 16777216))
			color = color - 0x1000000;
		graphics.setColor(color);
	}
	
	public static void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
		// Stores an opaque ARGB value; red 255, green 128, blue 0 gives 0xFFFF8000, and % 256
		// keeps non-negative inputs in range.
		color = (-1 << 24) + ((r % 256) << 16) + ((g % 256) << 8) + (b % 256);  
	}
    
    /* Allows to load an image from resources */
    public static Image loadImage(String filename)
    {
		try
		{
			// Any failure, such as a missing resource, gives null instead of an exception.
			return Image.createImage(filename);
		}
		catch (Exception e)
		{
			return null;
		}
    }
    
    /* List control methods section */
	private short scrollOffset = 0;
	/**
	 * Stays 0 until drawMenu has run once, so scroll keeps the offset at 0 before that.
	 */
	private short scrollLimit = 0;
    
    /* Indicates if list should be scrollable or not */
	private boolean scrollbarEnabled = false;
	/**
	 * Once set, drawMenu draws nothing; scroll and setWrappedItems clear it to force a redraw.
	 */
	private boolean scrollbarDrawn = false;
    
    /* Holds current font indexes for normal and selected text */
	private byte normalFont = 0;
	private byte selectedFont = 0;
    
    /* Holds current list items */
    public String[] listItems = null;
    
    /* Wrapped items list initialization */
	public void setWrappedItems(String[] allLines, int wrapLimit, boolean scrollable)
	{
		// Works in two passes, first counting wrapped lines to size the array and then filling it,
		// so each long line is wrapped twice.
		clearItems();
		String[] lines = null;
		scrollbarDrawn = false;
		short lineCount = 0;
		for(short stringNum = 0; stringNum < allLines.length; stringNum++)
			if(allLines[stringNum].length() > wrapLimit)
				lineCount += GameScreen.wrapText(allLines[stringNum], wrapLimit).length;
			else
				lineCount++;
        
		listItems = new String[lineCount];
		scrollOffset = 0;
		scrollbarEnabled = scrollable;
		short index = 0;
		for(short stringNum = 0; stringNum < allLines.length; stringNum++)
			if(allLines[stringNum].length() > wrapLimit)
			{
				lines = GameScreen.wrapText(allLines[stringNum], wrapLimit);
				System.arraycopy(lines, 0, listItems, index, lines.length);
				index+= lines.length;
			}
			else
				listItems[index++] = allLines[stringNum];
	}
    
    /* Getters and setters */
	public short getScrollOffset()
	{
		return scrollOffset;
	}
    
	public short getScrollLimit()
	{
		return scrollLimit;
	}
    
    /* Getter needed to check if scrollbar is drawn */
	public boolean isScrollbarDrawn()
	{
		return scrollbarDrawn;
	}
    
    /* Scroll method */
	public void scroll(byte direction)
	{
		if (listItems == null)
			return;
		// Direction is in pixels and the result is clamped between scrollLimit and 0; with a limit
		// of -40, offset -36 and direction -8 it ends at -40.
		scrollOffset += direction;
        
		if(scrollOffset > 0)
			scrollOffset = 0;
        
		if(scrollOffset < scrollLimit)
			scrollOffset = scrollLimit;
		scrollbarDrawn = false;
	}
    
    /* Draw scrollable menu */
	public void drawMenu(int x, int scrollbarX, int yClipStart, int yClipEnd, int ySpacing, int fontSpacing)
	{
		if (listItems == null)
			return;
		if(scrollbarDrawn)
			return;
		// Row i sits at yClipStart + ySpacing * i + scrollOffset and is drawn only if its top lies
		// in [yClipStart, yClipEnd); anchor 20 matches neither alignment case in drawText, so rows
		// are left-aligned.
		for(short stringNum = 0; stringNum < listItems.length; stringNum++)
			if(yClipStart + ySpacing * stringNum + scrollOffset >= yClipStart && yClipStart + ySpacing * stringNum + scrollOffset < yClipEnd)
				drawText(listItems[stringNum], x, yClipStart + ySpacing * stringNum + scrollOffset, -1, normalFont, 20);
        
		short clippedRegion = (short)(yClipEnd - yClipStart);
		short menuHeight = (short)(listItems.length * ySpacing);
		// Negative when the list is taller than the visible region, else 0; scroll() clamps
		// scrollOffset between this value and 0.
		scrollLimit = (short)Math.min(0, clippedRegion - menuHeight);
		if(scrollbarEnabled && menuHeight > 0)
		{
			// Reapplies the stored colour to graphics before drawing the scrollbar.
			graphics.setColor(color);
			// Thumb position and size scale with the visible share: with region 80, menu height
			// 160 and offset -40 the thumb starts 20 pixels down and is 40 high.
			fillRect(scrollbarX - 6, yClipStart+ (-scrollOffset * clippedRegion / menuHeight), 6, clippedRegion * clippedRegion / menuHeight);
			// Track line runs through the middle of the 6-pixel-wide thumb.
			drawLine(scrollbarX - 3, yClipStart, scrollbarX - 3, yClipEnd);
			scrollbarDrawn = true;
		}
	}
    
    /* Flush items from current list */
    public void clearItems()
    {
    	listItems = null;
        System.gc();
    }
    
    /* Set items to the list */
    public void setItems(String[] items)
    {
    	clearItems();
    	// Keeps the caller's array itself, and offset 0 makes the first item the selection for
    	// drawItems.
    	listItems = items;
    	scrollOffset = 0;
    }
    
    /* Move selection in the list */
    public void moveSelection(int direction)
    {
    	if (listItems == null)
    		return;
    	// Selection wraps around: with three items, index 2 plus 1 becomes 0 and index 0 minus 1
    	// becomes 2.
    	scrollOffset += direction;
    	if (scrollOffset > (listItems.length - 1))
    	{
    		scrollOffset = 0;
    	}
    	if (scrollOffset < 0)
    	{
    		scrollOffset = (short)(listItems.length - 1);
    	}
    }
    
    /* Set item to the list */
    public void setItem(int index, String item)
    {
    	if (listItems == null)
    		return;
    	// Indexes at or past the end are ignored.
    	if (index >= listItems.length)
    		return;
    	listItems[index] = item;
    }
    
    /* Set fonts for list: 1 - normal, 2 - selected */
    public void setListFont(byte which, byte font)
    {
    	// Values of which other than 1 and 2 change nothing.
    	if (which == 1)
		    normalFont = font;
	    if (which == 2)
		    selectedFont = font;
    }
     
    /* Get current scroll position in list */
    public short getScrollPosition()
    {
    	return scrollOffset;
    }
    
    /* Draw normal menu */
    public void drawItems(int x, int yStart, int ySpacing, int textAlign)
    {
    	if (listItems == null)
    		return;
    	byte font = normalFont;
    	for (byte i = 0; i < listItems.length; i++)
    	{
    		// The item whose index equals scrollOffset is drawn in the selected font.
    		if (i == scrollOffset)
    			font = selectedFont;
    		else
    			font = normalFont;
    		drawText(listItems[i], x, yStart + i * ySpacing, -1, font, textAlign);
    	}
    }
    
    /* Helpers */
	public static boolean lessThanUnsigned(final int a, final int b)
	{
		// Compares as unsigned 32-bit values: a number with its top bit set is above any without
		// it, so (0x00FF0000, 0x01000000) gives true and (0x80000000, 0x01000000) gives false.
		if ((a & 0x80000000) < 0)
		    return ((b & 0x80000000) < 0) ? (a < b) : false;
		return ((b & 0x80000000) < 0) ? true : (a < b);
	}

    /* Text rendering with bitmap font images */
	public static void drawText(String str, int x, int y, int letterSpacing, byte whichFont, int textAlign)
	{
		// Draws nothing if fonts are not loaded or the font index is past the array.
		if (fontImages == null)
			return;
		if (whichFont >= fontImages.length)
			return;
		int clipX = GameScreen.getClipX();
		int clipY = GameScreen.getClipY();
		int clipW = GameScreen.getClipWidth();
		int clipH = GameScreen.getClipHeight();
		int letterX, charWidth, glyph, charHeight;
		// Each strip holds 42 equal cells: A–Z at 0–25, digits at 26–35, then , . ! : ' # at
		// 36–41; a 252-pixel strip gives 6-pixel cells.
		charWidth = fontImages[whichFont].getWidth() / 42;
		charHeight = fontImages[whichFont].getHeight();
		int letterOffset = charWidth + letterSpacing;
        // Lowercase letters reuse the capital glyphs.
        String textToDraw = str.toUpperCase();
        
		switch(textAlign)
		{
        	// Alignments other than RIGHT and HCENTER leave x as the left edge; HCENTER with 5
        	// characters at offset 5 shifts left by 12.
        	case Graphics.RIGHT:
        		x -= (textToDraw.length() * letterOffset);
        		break;
        	case Graphics.HCENTER:
        		x -= (textToDraw.length() * letterOffset) >> 1;
        }
		for(int n = 0; n < textToDraw.length(); n++)
		{
			// Characters outside the glyph set, such as spaces, draw nothing but still take up a
			// cell because positions come from n.
			byte ch = (byte)textToDraw.charAt(n);
			if (ch == ',')
			{
				glyph = 36;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				// The whole strip is shifted left so that glyph falls inside the
				// one-character clip at position n.
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if (ch == '.')
			{
				glyph = 37;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if (ch == '!')
			{
				glyph = 38;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if (ch == ':')
			{
				glyph = 39;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if (ch == '\'')
			{
				glyph = 40;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if (ch == '#')
			{
				glyph = 41;
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if(ch>= '0' && ch <= '9')
			{
				// For '7' the glyph is 33; with x 10, cell width 6, spacing -1 and n 2 the clip
				// starts at 20 and letterX is 10 - 198 + 10 = -178, putting cell 33 at 20.
				glyph = 26 + (ch - '0');
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
			else if(ch >= 'A' && ch <= 'Z')
			{
				glyph = ch - 'A';
				setClipRect(x + n * (charWidth + letterSpacing), y, charWidth, charHeight);
				letterX = x - (glyph * charWidth) + (n * letterOffset);
				drawImage(fontImages[whichFont], letterX, y, 0);
			}
		}
		// Restores the caller's clip, which the per-character setClipRect calls replaced.
		setClipRect(clipX, clipY, clipW, clipH);
   	}
    
    /* Render text lines drawing */
	public static void drawTextLines(String[] lines,int x, int yClipStart, int yClipEnd, int letterSpacing, int linePadding, byte whichFont, int textAlign)
	{
		int y;
		for(byte stringNum = 0;stringNum < lines.length; stringNum++)
		{
			// Lines are spaced linePadding apart from yClipStart with no scrolling; lines whose
			// top reaches yClipEnd are skipped.
			y = yClipStart + stringNum * linePadding;
			if(y >= yClipStart && y < yClipEnd)
				drawText(lines[stringNum],x, y, letterSpacing, whichFont, textAlign);
		}
	}
    
    /* Method responsible for tile image drawing - needed for text borders */
	public static void drawTiledImage(Image img, int frame, int frames, int x, int y)
	{
    	// Saves the clip, clips to one frame cell, draws the strip shifted so that cell lands at
    	// (x, y), then restores the clip.
    	int clipX = getClipX();
		int clipY = getClipY();
		int clipW = getClipWidth();
		int clipH = getClipHeight();
		if (img != null)
		{
			// Frames are equal-width cells counted from 0; a 96-pixel image with 4 frames gives
			// 24-pixel cells, and frame 2 is drawn at x - 48.
			int width = img.getWidth() / frames;
			setClipRect(x, y, width, img.getHeight());
			directGraphics.drawImage(img, x - (width * frame), y, 20, 0);
		}
		setClipRect(clipX, clipY, clipW, clipH);
	}
    
    /* Method for wrapping texts in lines */
	public static String[] wrapText(String input, int lineLength)
	{
		// Greedy wrap: "HELLO WORLD FOO" at length 8 gives "HELLO", then "WORLD" after skipping
		// the leading space, then "FOO".
		Vector lines = new Vector();
		int offset = 0;
		int spaceIndex = 0;
  		while (offset != input.length())
		{
			int lineLenCurrent = ((offset + lineLength) <= input.length()) ? lineLength: input.length()-offset;
			String line = input.substring(offset, offset + lineLenCurrent);
			// Only a piece that ends mid-word and is not the tail of the input is shortened.
			if(line.charAt(line.length() - 1) != ' ' && offset + lineLenCurrent != input.length())
			{
				// Breaks at the last space within the piece; a piece that has no space is broken
				// at the limit.
				spaceIndex = line.lastIndexOf(32);
				if(spaceIndex != -1)
					lineLenCurrent = spaceIndex;
				// Skips one leading space before the line is cut again, so the next line does not
				// start with it.
				if(input.charAt(offset) == ' ')
				offset++;
				line = input.substring(offset, offset + lineLenCurrent);
			}
			offset += lineLenCurrent;
			lines.addElement(line.trim());
		}
        
		// Empty input never enters the loop and returns null, not an empty array.
		String[] resultarray = null;
		if(lines.size() > 0)
		{
			resultarray = new String [lines.size()];
            for(short k = 0; k < lines.size(); k++)
                resultarray[k] = (String)lines.elementAt(k);
		}
		return resultarray;
	}
}
