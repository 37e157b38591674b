/*
 * Loads a glyph-sheet PNG recoloured to one colour, then measures and draws strings with it. The
 * constructor passes PngImageLoader a single palette override. Each character is mapped to a cell
 * index and cut out of the sheet by clipping. The pen then moves by a per-glyph width from the
 * advances table plus spacing. getAdvance and drawString follow the same width rules, so a
 * measured string matches the width drawString returns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
  protected Image sheet;
  protected int cellWidth;
  protected int cellHeight;
  protected int spacing;
  /**
   * Drawn width of each glyph, by cell index; indexOf can yield up to 83, so at least 84 entries
   * are read.
   */
  protected byte[] advances;

  protected int color;

  BitmapFont (String filename,
	      int cellWidth, int cellHeight, int spacing, byte[] advances,
              int color)
  {
    this.color=color;
    
    System.gc();
    // Palette entry 0 is recoloured to the RGB held in the low 24 bits of color.
    byte[] palette=new byte[8];
    palette[0]=(byte)0;
    palette[1]=(byte)(0xFF&(this.color>>16));
    palette[2]=(byte)(0xFF&(this.color>> 8));
    palette[3]=(byte)(0xFF&(this.color));
    sheet=new PngImageLoader(filename,palette,1).getImage();

    this.cellWidth=cellWidth;
    this.cellHeight=cellHeight;
    this.spacing=spacing;
    this.advances=advances;
  }

  public static void warmUp()
  {
    // Does nothing.
  }
  
  /**
   * Maps '!'..'Z' to 0..57 and 'a'..'z' to 58..83, so 'a' gives 58. Space and any other character
   * give -1.
   */
  private int indexOf (int c)
  {
    if ((c>='!')&&(c<='Z'))
      return c-'!';
    if ((c>='a')&&(c<='z'))
      return 58+c-'a';
    return -1;
  }
  
  public int getCellHeight ()
  {
    return cellHeight;
  }
  
  public int getAdvance (int c)
  {
    // A space takes half a cell plus spacing, and unmapped characters take no room.
    if (' '==c) return (cellWidth>>1)+spacing;
    int i=indexOf(c);
    if (-1==i) return 0;
    return advances[i]+spacing;
  }
  
  public int measure (String s, int n)
  {
    int ret=0;
    if (-1==n)
      n=s.length();
    for (int i=0; i<n; i++)
      ret+=getAdvance(s.charAt(i));
    return ret;
  }
  
  public int drawString (Graphics g, int x, int y, String s, int n, int alignment)
  {
    if (null==sheet) return 0;
    char c;
    int idx;
    int pw=0;
    int requested=n;
    
    // Clip the number of characters to draw.
    n=((-1==n)||(0!=(1&alignment))||(n>s.length()))?s.length():n;
    
    // Bit 2 centres and bit 4 right-aligns horizontally; bit 8 centres and 0x10 bottom-aligns
    // vertically. With none of bits 1, 2 or 4 set, no width is measured.
    if (0!=(1&alignment))
      {
	// With flag 1 the given count is taken as the width.
	pw=requested;
      }
    else if (0!=(alignment&6))
      {
	pw=measure(s,n);
      }

    if (0!=(alignment&2))
      {
	x-=pw/2;
      }
    else if (0!=(alignment&4))
      {
	x-=pw;
      }

    int ch=this.cellHeight;
    if (0!=(alignment&8))
      {
	y-=ch/2;
      }
    else if (0!=(alignment&0x10))
      {
	y-=ch;
      }

    int originX=x;
    int saveX=g.getClipX();
    int saveY=g.getClipY();
    int saveWidth=g.getClipWidth();
    int saveHeight=g.getClipHeight();

    for (int i=0; i<n; i++)
      {
        c=s.charAt(i);
	idx=indexOf(c);
	if (-1==idx)
	  {
	    if (' '==c)
	      x+=(cellWidth>>1)+spacing;
	  }
        else
	  {
	    // Restores the caller's clip before narrowing to this glyph, because clipRect only
	    // intersects and the clip would otherwise shrink cumulatively.
	    g.setClip(saveX,saveY,saveWidth,saveHeight);
	    g.clipRect(x,y,advances[idx],cellHeight);
	    // The sheet is 28 cells per row, so index 58 is column 2, row 2, and shifting the sheet
	    // puts that cell at x,y.
	    g.drawImage(sheet,
			x-(idx%28)*cellWidth,
			y-(idx/28)*cellHeight,
			Graphics.TOP|Graphics.LEFT);
	    x+=advances[idx]+spacing;
	  }
      }
    
    g.setClip(saveX,saveY,saveWidth,saveHeight);

    // The width includes the trailing spacing after the last glyph.
    return x-originX;
  }

  boolean matchesColor (int rgb)
  {
    return (color==rgb);
  }
}
