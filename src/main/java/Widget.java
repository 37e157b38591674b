import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Widget
{
	protected	static	Vector				rootWidgets		= new Vector();			//root of widget system
	private		static	Widget				current			= null;					//screen that currently has focus
	private		static	Stack				history			= new Stack();			//screens below the current one, most recent on top
	private		static	Vector				fontCache		= new Vector();
	private		static	Vector				fontCacheAlt	= new Vector();
	private		static	String				resourceName	= null;
	private		static	String				altResourceName	= null;
	private		static	int					iCellWidth, iAltCellWidth, iCellHeight, iAltCellHeight, iSpacing, iAltSpacing;
	private		static	byte[]				abAdvances, abAltAdvances;
	public		static	int					DEFAULT_FOCUSED_COLOR = 0xffffff;


	protected	Widget				parent;					//parent widget
	public	int					code, posX, posY, width, height, flags;	//user defined code
	protected	Vector				children		= new Vector();			//list of children
	private	Image				image				= null;					//used only for images
	public	String				text	= null;					//used only for text
	private	BitmapFont				font		= null;		//used to draw text when not active
	private	BitmapFont				focusedFont	= null;	//used to draw text when active
	private	int					textColor;
	protected	int					color				= 0xff00ff;	//used when not active
	protected	int					focusedColor;					//used when active
	private	int					lineOffsets[];	// line offsets
	public			int					nLines;			// lines of text
	public			int					drawnLines		= 0;			// wrapped lines of text (vertical offset for images)
	private Widget			focusedChild		= null;
	private Widget			defaultChild		= null;
	public	int					selectedIndex	= -1;
	private boolean				pressed;
	protected	boolean			active = false;			// widget is drawn and handles events only when set
	private	int					ofsY;			// content offset
	private	int					contentHeight;	// content height
	private	int					ofsDeltaY;	// content scroll velocity

	private void setup(Widget _parent, int _code, int _x, int _y, int _width, int _height, int _flags)
	{
		parent = _parent;

		code = _code;
		posX = _x;
		posY = _y;
		width = _width;
		height = _height;
		flags = _flags;

		ofsY = 0;
		contentHeight = height;
		ofsDeltaY = 0;

		if (null == parent) {
			rootWidgets.addElement( this );
		} else {
			parent.addChild( this );
		}
	}

	Widget()
	{
	}
	private Widget(Widget _parent, int _code, int _x, int _y, int _width, int _height, int _flags, Image _image, int _drawnLines)
	{
		image = _image;
		drawnLines = _drawnLines;

		// An image smaller than its box is centred in it and the widget shrinks to the image size,
		// so clipping and repaint cover only the image.
		if (null != image) {
			if (image.getWidth() < _width) {
				_x += (_width - image.getWidth()) / 2;
				_width = image.getWidth();
			}
			if (image.getHeight() < _height) {
				_y += (_height - image.getHeight()) / 2;
				_height = image.getHeight();
			}
		}

		// 0x8000 is added to every image and text widget's flags.
		setup(_parent, _code, _x, _y, _width, _height, _flags | 0x8000);
		active = true;
	}
	Widget(Widget _parent, int _code, int _x, int _y, int _width, int _height, int _flags, int _textColor, int _color, String _text)
	{
		textColor = _textColor;
		color = _color;

		font = getFont( textColor, 0x800 == (_flags & 0x800) );
		// flags is still 0 here, so this tests nothing from _flags and always takes the first
		// branch. setText later resizes lineOffsets for wrapping widgets.
		if (0 == (4 & flags)) {
			nLines = _height / font.getCellHeight();
			if (nLines <= 0) { nLines = 1; }
			lineOffsets = new int[2 + 2 * nLines];
		} else {
			lineOffsets = null;
		}
		width = _width;
		flags = _flags;

		setup(_parent, _code, _x, _y, _width, _height, _flags | 0x8000);
		setText( _text );
		active = true;
	}
	private Widget(Widget _parent, int _code, int _x, int _y, int _width, int _height, int _flags, int _textColor, int _color, int _focusedColor, String _text)
	{
		text = _text;

		textColor = _textColor;
		color = _color;
		focusedColor = _focusedColor;

		pressed = false;

		// 0x100 marks this as a pressable widget: it gets a frame, skips wrapping in setText, and
		// reports a press to its parent.
		setup(_parent, _code, _x, _y, _width, _height, _flags | 0x100);

		// setup has already stored flags, so the 0x800 alternate-font bit can be read here. Both
		// fonts come from the same cache entry.
		font = getFont( textColor, 0x800 == (0x800 & flags) );
		focusedFont = getFont( textColor, 0x800 == (0x800 & flags) );

		active = true;
	}
	public void dispose()
	{
		image = null;
		text = null;
		lineOffsets = null;

		history.removeElement( this );
		while ((null != children) && (!children.isEmpty())) {((Widget)(children.firstElement())).dispose();}
		children = null;
		if (null == parent) {
			rootWidgets.removeElement( this );
		} else if (null != parent) {
			parent.removeChild( this );
		}
		parent = null;

		focusedFont = null;
		font = null;

		BasketballCanvas.unregister(this);

	}

	public			void				addChild(Widget child)
	{
		children.addElement( child );
	}

	public			boolean				removeChild(Widget child)
	{
		return children.removeElement( child );
	}

	public void setText(String _text)
	{
		text = _text;

		if ((null == text) || (0x100 == (0x100 & flags))) {
			drawnLines = 0;
		} else if (4 == (4 & flags)) {
			// word wrap our text to the width we have to work with
			nLines = wrapText( font, text, null, width, 0x7fff, false );
			if (nLines <= 0) { nLines = 1; }
			lineOffsets = new int[2 + 2 * nLines];
			drawnLines = wrapText( font, text, lineOffsets, width, nLines, false );

			// Content taller than the widget turns on auto-scroll. ofsDeltaY 1 marks scrolling
			// that a key release does not stop.
			contentHeight = 2 + font.getCellHeight() * drawnLines;
			if (contentHeight < height) {
				contentHeight = height;
			} else {
				ofsDeltaY = 1;
			}

			// Registering again with 125 drives the scroll tick. Unregistering first keeps a
			// repeated setText from registering twice.
			BasketballCanvas.unregister(this);
			BasketballCanvas.register(this, 125);
			// Starting at minus half the height makes the text scroll in from the middle of the
			// box.
			ofsY = height / -2;
		} else {
			drawnLines = wrapText( font, text, lineOffsets, width, nLines, false );
		}
	}

	public static void paintAll(Graphics g)
	{
		try {
			int c = rootWidgets.size();
			for (int i = 0; i < c; i ++) {
				((Widget)( rootWidgets.elementAt( i ) )).paint( g );
			}
		} catch (RuntimeException e) {

		}
	}

	public void paint(Graphics g)
	{
		// A disposed widget has children == null, so painting one that is still referenced does
		// nothing.
		if ( (0x1000 == (0x1000 & flags)) || (null == children) || (!active) ) { return; }

		g.setClip(posX, posY, width, height);

		// draw ourselves
		paintContent( g );

		// draw our children
		try {
			int c = children.size();
			for (int i = 0; i < c; i ++) {
				((Widget)( children.elementAt( i ) )).paint( g );
			}
		} catch (RuntimeException e) {

		}
	}

	public void paintContent(Graphics g)
	{
		if (!active) { return; }

		if (0x100 == (flags & 0x100)) {
			drawFrame( g, posX, posY, width, height, 0xc0c0c0, 0xffffff );
		}

		if (null != image) {
			// draw our image, shifted up by drawnLines
			g.drawImage( image, posX, posY - drawnLines, Graphics.TOP | Graphics.LEFT );
			return;
		}

		int clr = 0;

		BitmapFont s  = null;
		if (0x2100 == (flags & 0x2100)) {
			clr = focusedColor;
			s  = focusedFont;
		} else  {
			clr = color;
			s  = font;
		}
		// 0xff00ff means no background. Such a widget skips the fill and draws only its text.
		if (0xff00ff != clr) {
			if (0 != (flags & 0x4000)) {
				// disabled widgets are drawn at half brightness
				clr = (clr & 0xfefefe) >> 1;
			}
			g.setColor( clr );
			g.fillRect(  posX,  posY,  width,  height );
			if (0x200 == (flags & 0x200)) {
				return;
			}
			if (0x2100 == (flags & 0x2100)) {
				g.setColor( 0x99 );
				g.fillRect(  posX,  posY,  width,  1 );
				g.setColor( 0xffffff );
				g.fillRect(  posX,  posY + height - 1,  width,  1 );
			}
		}
		if ((null == text) || (null == s)) {
			return;
		}

		if (0 != drawnLines) {
			int x, ofsy, anchor;
			if (0 != (flags & 1)) {
				x = posX + width;
				anchor = 4;
			} else if (0 != (flags & 2)) {
				x = posX + 2;
				anchor = 0;
			} else {
				x = posX + width / 2;
				anchor = 2;
			}
			// Text that fits is centred vertically. Taller text is drawn from ofsY, the scroll
			// position.
			if (contentHeight <= height) {
				ofsy = posY + (height - drawnLines * s.getCellHeight()) / 2;
			} else {
				ofsy = posY - ofsY;
			}
			for (int i = 0; i < drawnLines; i ++) {
				// Lines with an end offset of 0 are not drawn.
				if (lineOffsets[i*2 + 1] > 0) {
					s.drawString( g, x, ofsy, text.substring( lineOffsets[i*2], lineOffsets[i*2+1] ), -1, anchor );
				}
				ofsy += s.getCellHeight();
			}
		} else {
			// draw the whole text on one line, vertically centered
			s.drawString( g, posX + 5,  posY + height / 2,  text,  -1,  8 );
		}
	}

	public void repaint()
	{
		Basketball.canvas.repaint( posX, posY, width, height );
	}

	public int handleEvent(int evt, int n1, int n2)
	{
		// containers route key and pointer events to their children
		if ((0x200 == (flags & 0x200))
			 && ((513 == evt)
				 || (514 == evt)
				 || (515 == evt)
				 || (517 == evt)
				 || (518 == evt)
			 )
		)
		{
			if (!active) {
				return 1;
			}
			if ((null != defaultChild)  && ((513 == evt) || (514 == evt))) {
				if (0 != defaultChild.handleEvent( evt, n1, n2 )) {
					// if the default handles any clicks, this widget is handled
					return 1;
				}
			}
			if (513 == evt) {
				if (0 != (flags & 1)) {
					if ((1 == n1) || (50 == n2)) {	// up or '2'
						moveFocus(0, -1);
						return 1;
					} else if ((6 == n1) || (56 == n2)) {	// down or '8'
						moveFocus(0, 1);
						return 1;
					}
				}
				if (0 != (flags & 2)) {
					if ((2 == n1) || (52 == n2)) {	// left or '4'
						moveFocus(-1, 0);
						return 1;
					} else if ((5 == n1) || (54 == n2)) {	// right or '6'
						moveFocus(1, 0);
						return 1;
					}
				}
			} else if (517 == evt) {
				if (-1 != selectedIndex) {
					// 517 on a container with a selected index is turned into a 265 for that
					// index.
					return handleEvent( 265, selectedIndex, 0 );
				}
			}
			if (null != focusedChild) {
				return	focusedChild.handleEvent( evt, n1, n2 );
			}
		}
		switch (evt)
		{
		case	256:
			// disable
			flags |= 0xc000;
			if (0 == n1) {
				repaint();
			}
			return 1;

		case	257:
			// enable
			flags &= ~0xc000;
			if (0 == n1) {
				repaint();
			}
			return 1;

		case	258:
			// set focus
			if (0 == (flags & 0x2000)) {
				flags |= 0x2000;
				if (null != focusedChild) {
					focusedChild.handleEvent( evt, n1, n2 );
				}
				repaint();
			}
			return 1;

		case	259:
			// unset focus
			pressed =  false;
			if (0 != (flags & 0x2000)) {
				flags &= ~0x2000;
				if (null != focusedChild) {
					focusedChild.handleEvent( evt, n1, n2 );
				}
				repaint();
			}
			return 1;

		case	260:
			if (0 != n1) {	// visible
				if (0 != (flags & 0x1000)) {
					flags &= ~0x1000;
					repaint();
				}
			} else {
				if (0 == (flags & 0x1000)) {
					flags |= 0x1000;
					repaint();
			} }
			return 1;

		case	261:
		case	262:
			// move or resize
			repaint();
			if (261 == evt) {
				posX = n1;
				posY = n2;
			} else {
				width = n1;
				height = n2;
			}
			repaint();
			return 1;

		case	263:
			pressed = false;
			return 1;

		case	513:
			if (contentHeight > height) {
				if ((1 == n1) || (50 == n2)) {
					// scroll up
					ofsDeltaY = - font.getCellHeight();
					handleEvent( 516, 0, 0 );
					return 1;
				} else if ((6 == n1) || (56 == n2)) {
					// scroll down
					ofsDeltaY = font.getCellHeight();
					handleEvent( 516, 0, 0 );
					return 1;
				}
			}

			if (active && (0 != (flags & 0x100)) && ((8 == n1) || (53 == n2))) {	// fire or '5'
				pressed = true;
				return 1;
			}
			return 0;

		case	514:
			// The auto-scroll marker 1 survives a key release; manual scrolling stops on release.
			if (1 != ofsDeltaY) {
				ofsDeltaY = 0;	// stop scrolling, unless the text scrolls on its own
			}
			// A release after a press on a pressable widget goes on to report the press.
			if (active && pressed) {
				break;
			}
			return 0;

		case	516:
			if (ofsDeltaY != 0) {
				ofsY += ofsDeltaY;
				// Scrolling up clamps at the top. Scrolling down clamps so that the last content
				// row stays at the bottom of the box.
				if ((ofsY < 0) && (ofsDeltaY < 0)) {
					ofsY = 0;
					ofsDeltaY = 0;
				}
				if (ofsY + height > contentHeight) {
					ofsY = contentHeight - height;
					ofsDeltaY = 0;
				}
				repaint();
			}
			return 0;

		case	518:
			break;

		default:
			return 0;
		}

		// pressed is cleared before the report, so the parent always gets 0 as n2.
		if (active && (0 != (flags & 0x100))) {
			pressed = false;
			if (null != parent) {
				parent.handleEvent( 265, code, pressed?1:0 );
			}
			return 1;
		}
		return 0;
	}

	/*
	 *
	 *	ACTIVE SCREEN STACK
	 *
	 */
	/**
	 * 	Sets the widget to be the current widget and pushes the previously active
	 *	widget onto the history stack. Returns the previous widget.
	 */
	public static Widget pushScreen(Widget screen)
	{
		// Pushing the current screen again does nothing, so it does not end up in history twice.
		if (screen == current) {
			// nop
			return current;
		}
		Widget prev = current;
		if (null != current) {
			// inform old top widget that it's losing focus
			history.removeElement( current );
			history.push( current );
			current.handleEvent( 259, 0, 0 );
		}
		prev = current;
		current = screen ;
		current.handleEvent( 258, 0, 0 );
		return prev;
	}
	public static Widget getCurrent()
	{
		return current;
	}

	/**
	 *	Returns to the most recently pushed widget.
	 */
	public static void popScreen(Widget screen)
	{
		// Only the current screen can be popped. Other calls are ignored, so calling hide on a
		// screen that is not on top leaves the stack unchanged.
		if (screen != current) {
			// nop
			return;
		}
		// inform old top widget that it's losing focus
		current.handleEvent( 259, 0, 0 );
		if (history.empty()) {
			current = null;
		} else {
			current = (Widget)history.pop();
			current.handleEvent( 258, 0, 0 );
	}	}

	/*
	 *
	 *	EVENT DISPATCHER
	 *
	 */

	/**
	 * Dispatches an event to the handler of the specified screen (or handler of current
	 * if screen is null)
	 */
	public static int dispatchEvent(Widget screen, int evt, int n1, int n2)
	{
		try {
			// A screen of null means the current screen. Runtime exceptions from handlers return 0
			// instead of propagating.
			if ((null == screen) && (null != current)) {
				screen = current;
			}
			if (null == screen) { return 0; }
			return screen.handleEvent( evt, n1, n2 );
		} catch (RuntimeException e) {
			return 0;
	}	}

	/*
	 *
	 *	RESOURCE MANAGEMENT
	 *
	 */

	public static void configure(String _resourceName, int _iCellWidth, int _iCellHeight, int _iSpacing, byte[] _abAdvances, String _altResourceName, int _iAltCellWidth, int _iAltCellHeight, int _iAltSpacing, byte[] _abAltAdvances)
	{
		resourceName = _resourceName;
		altResourceName = _altResourceName;
		iCellWidth = _iCellWidth;
		iAltCellWidth = _iAltCellWidth;
		iCellHeight = _iCellHeight;
		iAltCellHeight = _iAltCellHeight;
		iSpacing = _iSpacing;
		iAltSpacing = _iAltSpacing;
		abAdvances = _abAdvances;
		abAltAdvances = _abAltAdvances;
	}

	public static BitmapFont getFont(int textColor, boolean bAlt)
	{
		// With no resource configured for the requested set, no font is made and null is returned.
		if ( (bAlt && (null == altResourceName)) || (!bAlt && (null == resourceName)) ) {
			return null;
		}

		Vector vFonts;
		if (bAlt) {
			vFonts = fontCacheAlt;
		} else {
			vFonts = fontCache;
		}
		BitmapFont s;
		for (Enumeration e = vFonts.elements() ; e.hasMoreElements() ;) {
			s = ((BitmapFont)(e.nextElement()));
			// The cache is a linear list per font set, matched by colour. A new font is built and
			// cached on the first miss.
			if (s.matchesColor( textColor )) {
				return s;
		}	}
		if (bAlt) {
			s = new BitmapFont(altResourceName, iAltCellWidth, iAltCellHeight, iAltSpacing, abAltAdvances, textColor);
		} else {
			s = new BitmapFont(resourceName, iCellWidth, iCellHeight, iSpacing, abAdvances, textColor);
		}
		vFonts.addElement(s);
		return s;
	}

	public static void clearFonts()
	{
		while (!fontCache.isEmpty())
		{
			BitmapFont s = (BitmapFont)(fontCache.firstElement());
			fontCache.removeElement( s );
		}
		while (!fontCacheAlt.isEmpty())
		{
			BitmapFont s = (BitmapFont)(fontCacheAlt.firstElement());
			fontCacheAlt.removeElement( s );
	}	}

	// Finds the entry named key in a packed resource file and returns a stream positioned at its data
	public DataInputStream openResource(String resName, String key)
	{
		// The resource is found relative to String's class, so resName should be an absolute path.
		InputStream in = resName.getClass().getResourceAsStream(resName);
		DataInputStream dataStream = new DataInputStream( in );
		if (null == in) { return null; }

		try {
			dataStream.skipBytes( 32 );
			// The header is 32 skipped bytes, then a magic int. Entries start at byte 36 and each
			// is a UTF name (2-byte length plus bytes) followed by an int, 6 bytes of overhead.
			if (0x10000000 != dataStream.readInt()) { dataStream.close(); return null; }
			long ofs = 36;
			for (;;) {
				String s = dataStream.readUTF();
				int entryOfs = dataStream.readInt();
				// The s.length() byte count is only right for single-byte UTF characters in entry
				// names.
				ofs += 6 + s.length();
				if (0 == key.compareTo( s )) {
					// entryOfs is the absolute offset of the entry, ofs is how far we have read
					dataStream.skipBytes( (int)(entryOfs - ofs) );
					return dataStream;
				}
				// An entry with an empty name marks the end of the directory, so a missing key
				// returns null.
				if (0 == s.length()) {
					dataStream.close();
					return null;
	}	}	} catch (IOException e) {

			return null;
	}	}

	Widget(String resName, String id)	// string table loaded from a resource
	{
		loadStrings(resName, id);
		parent = null;
	}

	public static void init()
	{
	}

	/*
	 *
	 *	STRINGS
	 *
	 */
	private				int				nStrings;
	private	int					iIDs[];
	private	String				strings[];

	private void loadStrings(String rStrings, String rID)
	{
		DataInputStream in = openResource( rStrings, rID );
		if (null != in) {
			try {
				nStrings = in.readInt();

				Basketball.canvas.progressTotal = nStrings;

				// Counts of 1000 or more are treated as unreadable and yield an empty table. An
				// IOException part way through also drops the whole table.
				if (nStrings < 1000) {
					strings = new String[nStrings];
					iIDs = new int[nStrings];
					for (int i = 0; i < nStrings; i ++) {
						iIDs[i] = in.readInt();	// string ids, sorted for lookup
						strings[i] = in.readUTF();
						Basketball.canvas.advanceProgress();
						// A null string ends the table early at that index.
						if (null == strings[i]) {
							nStrings = i;
							break;
						}
					}
				} else {
					nStrings = 0;
				}
				in.close();
			} catch (IOException e) {
				nStrings = 0;
				iIDs = null;
				strings = null;
				return;
			}

		} else {
			nStrings = 0;
			iIDs = null;
			strings = null;
		}
		Basketball.canvas.progressDone = 0;
	}

	public String getString( int nResId )
	{
		int start = 0;
		int end = nStrings;
		int pivot;

		// This is a binary search over iIDs, which must be sorted ascending. end is the width of
		// the remaining window starting at start, not an index. Example: with 5 ids, start=0,
		// end=5 probes index 2; if larger, start=3 and end=2.
		while (end > 0) {
			int half = end >> 1;
			pivot = start + half;
			if (nResId == iIDs[pivot]) { return strings[pivot]; }
			if (nResId < iIDs[pivot]) {
				end = half;
			} else {
				start = pivot + 1;
				end -= half + 1;
		}	}
		return null;
	}

	/*
	 *
	 *	FOCUS NAVIGATION
	 *
	 */
	private void setFocus(Widget child)
	{
		if (null != focusedChild) {
			focusedChild.handleEvent( 259, 0, 0 );
		}
		focusedChild = child;
		if (null != focusedChild) {
			focusedChild.handleEvent( 258, 0, 0 );
	}	}

	private void moveFocus(int deltaPosX, int deltaPosY)
	{
		if (null == focusedChild) {
			// if no focus yet, grab the first available child
			for (Enumeration e = children.elements() ; e.hasMoreElements() ;) {
				Widget candidate = (Widget)(e.nextElement());
				// Children with any of the 0x1000 hidden or 0xc000 disabled bits can't take focus.
				if ( 0 != (candidate.flags & 0xd000)) {
					continue;
				}
				setFocus( candidate );
				break;
			}
			return;
		}

		// look for the closest child, measured from one step away from the focused child
		int positionX = focusedChild.posX + deltaPosX * focusedChild.width;
		int positionY = focusedChild.posY + deltaPosY * focusedChild.height;
		int bestDist = 0;		// best distance found so far
		int bestDistAhead = 10000;	// best distance found so far in the requested direction
		if (0 != deltaPosX) {
			bestDist = focusedChild.width;
		} else if (0 != deltaPosY) {
			bestDist = focusedChild.height;
		}
		int wrap = 0;
		Widget best = null;
		// First pass: closest child by Manhattan distance from one step beyond the focused child.
		// If none, the search restarts from the opposite screen edge to wrap around. A third pass
		// with distance limit 10000 accepts anything on the requested side. Nothing found leaves
		// focus unchanged.
		do {
			// search from the focused child to the end, then from the beginning back to it
			Enumeration e = children.elements();
			Widget candidate = (Widget)(e.nextElement());
			// The focused child must be in children, or nextElement runs off the end and throws.
			while (candidate != focusedChild) {
				candidate = (Widget)(e.nextElement());
			}
			do {
				if (!e.hasMoreElements()) {
					e = children.elements();
				}
				candidate = (Widget)(e.nextElement());
				if (candidate == focusedChild) {
					break;
				}
				if ((null != candidate) && (0 == (candidate.flags & 0xd000)))
				{
					int newDist = 0;
					int ahead = 0;
					if (0 != deltaPosX)
					{
						int deltaX = candidate.posX - positionX;
						if ((deltaX < 0 && deltaPosX < 0) || (deltaX > 0 && deltaPosX > 0))
						{
							ahead = 1;
						}
						newDist = (Math.abs(deltaX));
						if (wrap < 2)
						{
							newDist += Math.abs(candidate.posY - positionY);
					}	}
					if (0 != deltaPosY)
					{
						int deltaY = candidate.posY - positionY;
						if ((deltaY < 0 && deltaPosY < 0) || (deltaY > 0 && deltaPosY > 0))
						{
							ahead = 1;
						}
						newDist += (Math.abs(deltaY));
						if (wrap < 2)
						{
							newDist += Math.abs(candidate.posX - positionX);
					}	}
					// A candidate wins if it is closer than the best so far, or lies on the
					// requested side and is closer than the best on that side.
					if ((newDist < bestDist) || ((ahead != 0) && (newDist < bestDistAhead)))
					{
						best = candidate;
						if (bestDist > newDist)
						{
							bestDist = newDist;
						}
						bestDistAhead = newDist;
					}
				}
			} while (null != candidate);
			if (null == best) {
				if (0 == wrap)
				{
					// start again from the opposite edge of the screen
					if (deltaPosX > 0)
					{
						positionX = 0;
					} else if (0 == deltaPosX) {
						positionX = Basketball.canvas.getWidth() / 2;
					} else {
						positionX = Basketball.canvas.getWidth();
					}
					if (deltaPosY > 0)
					{
						positionY = 0;
					} else if (0 == deltaPosY) {
						positionY = Basketball.canvas.getHeight() / 2;
					} else {
						positionY = Basketball.canvas.getHeight();
					}
					wrap ++;
				} else if (1 == wrap) {
					// move in the requested direction regardless of the first iteration's result
					bestDist = 10000;
					wrap ++;
				} else {
					// if we didn't come up with anything to move focus to, may as well just do nothing
					break;
				}
			}
		} while (null == best);
		if (null != best) {
			setFocus( best );
	}	}

	/*
	 *
	 *	LOADING AND UNLOADING
	 *
	 */

	public void show()
	{
		if (null == children) { return; }

		defaultChild = null;
		focusedChild = null;
		for (Enumeration e = children.elements() ; e.hasMoreElements() ;) {
			Widget child = (Widget)(e.nextElement());
			child.handleEvent( 263, 0, 0 );
			// The first focusable child gets focus. The last child with flag 4 becomes the default
			// child and takes focus if no child can.
			if ((null == focusedChild) && (0 == (child.flags & 0xd000))) {
				focusedChild = child;
			}
			if (4 == (4 & child.flags)) {
				defaultChild = child;
		}	}
		if (null == focusedChild) {
			focusedChild = defaultChild;
		}
		handleEvent( 263, 0, 0 );
		pushScreen( this );
		active = true;
		repaint();
	}

	public void hide()
	{
		active = false;
		if (null != focusedChild) {
			focusedChild.handleEvent( 259, 0, 0 );
			focusedChild = null;
		}
		handleEvent( 264, 0, 0 );
		popScreen( this );
		// hide also disposes the screen, so it can't be shown again and must be loaded anew.
		dispose();
		System.gc();
		repaint();
	}

	public		int				getFocusedId()
	{
		if (null != focusedChild) {
			return focusedChild.code;
		}
		return 0;
	}

	/*
	 *
	 *	MISC.
	 *
	 */
	public Widget findChild( int code)
	{
		Widget retval;
		for (Enumeration e = children.elements() ; e.hasMoreElements() ;) {
			retval = ((Widget)(e.nextElement()));
			if (retval.code == code) { return retval; }
		}
		return null;
	}

	public void focusChild( int code)
	{
		Widget child = findChild( code );
		if (null != child) {
			setFocus( child );
	}	}

	Widget( Widget p, String rs, String rid, boolean bLoading)	// create a screen from a resource
	{
		parent = p;
		code = 1;
		focusedChild = null;
		color = 0;
		DataInputStream in = openResource( rs, rid );

		int childId, childWidth, childHeight, childPosX, childPosY, childFlags, childTextColor, childColor;
		byte childType;
		if (null != in) {
			try {
				// 0x200 marks a resource screen as a container for event routing.
				flags = 0x200 | in.readInt();
				int nContent = in.readInt();
				// Geometry bytes are read unsigned, so positions and sizes range from 0 to 255.
				posX = 0xff & in.readByte();
				posY = 0xff & in.readByte();
				width = 0xff & in.readByte();
				height = 0xff & in.readByte();

				// Resource files are NOT prescaled to device dimensions
				if (width > Basketball.canvas.getWidth()) {
					width = Basketball.canvas.getWidth();
				}
				if (height > Basketball.canvas.getHeight()) {
					height = Basketball.canvas.getHeight();
				}

				if (bLoading) {
					Basketball.canvas.progressTotal = 1 + nContent;
					Basketball.canvas.advanceProgress();
				}
				for (int i = 0; i < nContent; i ++) {
					childId = in.readInt();
					childFlags = in.readInt();
					childTextColor = in.readInt();
					childColor = in.readInt();
					childType = in.readByte();
					childPosX = 0xff & in.readByte();
					childPosY = 0xff & in.readByte();
					childWidth = 0xff & in.readByte();
					childHeight = 0xff & in.readByte();

					switch (childType)
					{
					case 0:
					{
						String text = in.readUTF();
						// Type 0 is a pressable text item, type 1 is a text label, type 2 is an
						// image. Unknown types are skipped without reading their extra data, which
						// breaks reading of the entries after them.
						new Widget(this, childId, childPosX, childPosY, childWidth, childHeight, childFlags, childTextColor, childColor, DEFAULT_FOCUSED_COLOR, text);
						break;
					}
					case 1:
						new Widget(this, childId, childPosX, childPosY, childWidth, childHeight, childFlags, childTextColor, childColor, in.readUTF());
						break;

					case 2:
						new Widget(this, childId, childPosX, childPosY, childWidth, childHeight, childFlags, Basketball.loadImage(in.readUTF()), childColor);
						break;

					default:
						break;
					}
					if (bLoading) {
						// increment load progress
						Basketball.canvas.advanceProgress();
				}	}
				in.close();
			} catch (IOException e) {
				// A read error leaves the screen with zero size and no flags, but keeps the
				// children created so far.
				flags = 0;
				posX = posY = width = height = 0;
				return;
		}	}
		if (bLoading) {
			// reset progress counters
			Basketball.canvas.progressDone = 0;
	}	}

	/**
	 * Word wraps text to the given width.
	 *
	 * @param font
	 *            needed to calculate the text dimensions
	 * @param text
	 *            is the string we're wrapping
	 * @param lineOffsets
	 *            receives the start and end offset of each line, followed by
	 *            the widest line's width; may be null
	 * @param maxWidth
	 *            is the max available x space
	 * @param maxLines
	 *            is the max number of lines we want to wrap
	 * @param bConditionalLineBreaks
	 *            when set, spaces at line breaks are kept instead of dropped
	 * @return returns the number of lines of text in the result buffer
	 */

	private int wrapText(BitmapFont	font, String text, int[] lineOffsets, int maxWidth, int maxLines, boolean bConditionalLineBreaks)
	{
		int lastOfsr = 0;			// start of the current line
		int o = 0;
		int lastBrkOfsr = -1;		// where the line may be broken (after the last space)
		int tildes = 0;
		int nLines = 0;
		int curWidth = 0;
		int lastBrkwidth = 0;
		int lastBrktildes = 0;
		int maxWidthFnd = 0;

		// Each line takes characters while the width fits. '~' adds no width. A space records the
		// latest break point, just after itself, with the width and tilde count up to it.
		while (o < text.length()) {
			char ch = text.charAt( o );
			int newCurWidth = curWidth + font.getAdvance( ch );
			if (('\r' != ch) && ('\n' != ch) && (newCurWidth <= maxWidth)) {
				// tildes take no room on the line
				if ('~' == ch) {
					tildes ++;
				} else {
					curWidth = newCurWidth;
					if (' ' == ch) {
						lastBrkOfsr = o + 1;
						lastBrkwidth = curWidth;
						lastBrktildes = tildes;
					}
				}
				o ++;
				continue;
			}
			// the line overflows: go back to the last break, if there is one
			if (('\r' != ch) && ('\n' != ch) && ((' ' != ch) || bConditionalLineBreaks) && (lastBrkOfsr >= 0)) {
				o = lastBrkOfsr;
				curWidth = lastBrkwidth;
				tildes = lastBrktildes;
			}
			if (null != lineOffsets) {
				lineOffsets[2*nLines+0] = lastOfsr;
				lineOffsets[2*nLines+1] = o;
			}
			if (curWidth > maxWidthFnd) {
				maxWidthFnd = curWidth;
			}

			int whitespcFnd = 0;
			char lastWhitespaceChar = ch;
			// skip the line break and the whitespace that follows it
			while (true) {
				if (o >= text.length()) { break; }
				char c = text.charAt( o );
				if ('\r' == c) {
					if (0 != (1 & whitespcFnd)) { break;}
					whitespcFnd |= 1;
				} else if ('\n' == c) {
					if (0 != (2 & whitespcFnd)) { break;}
					whitespcFnd |= 2;
				} else if ((' ' != c) || bConditionalLineBreaks || (lastWhitespaceChar != c)) {
					break;
				}
				o ++;
			}
			nLines ++;
			// With maxLines reached, the remaining text is dropped and no trailing width entry is
			// written.
			if (nLines == maxLines) {
				return nLines;
			}
			lastOfsr = o;
			lastBrkOfsr = -1;
			curWidth = lastBrkwidth = 0;
			lastBrktildes = tildes = 0;
		}
		if (o != lastOfsr) {
			if (null != lineOffsets) {
				lineOffsets[2*nLines+0] = lastOfsr;
				lineOffsets[2*nLines+1] = o;
			}
			if (curWidth > maxWidthFnd) {
				maxWidthFnd = curWidth;
			}
			nLines ++;
		}
		// The entry after the last line holds the widest line's width, with 0 as its end. This is
		// why callers size the array 2 + 2*nLines.
		if (null != lineOffsets) {
			lineOffsets[2*nLines+0] = maxWidthFnd;
			lineOffsets[2*nLines+1] = 0;
		}
		return nLines;
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h, int bg_color, int border_color)
	{
		g.setClip(x, y, w, h );

		g.setColor(bg_color);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(border_color);
		// The border leaves the corner pixels out and puts a dot inside each corner, which gives
		// rounded corners.
		g.fillRect(x, y + 2, 1, h - 4);
		g.fillRect(x + w - 1, y + 2, 1, h - 4);
		g.fillRect(x + 2, y, w - 4, 1);
		g.fillRect(x + 2, y + h - 1, w - 4, 1);
		g.fillRect(x + 1, y + 1, 1, 1);
		g.fillRect(x + w - 2, y + 1, 1, 1);
		g.fillRect(x + 1, y + h - 2, 1, 1);
		g.fillRect(x + w - 2, y + h - 2, 1, 1);
	}

	// Access record store by absolute position in stream.
	// The store is split into 5KB records; currentRecord is the record number and
	// recordOffset the position inside that record.

	private static	RecordStore recordStore = null;
	private static	int					currentRecord = 0;
	private static	int					recordOffset = 0;
	private	static int					storeSize = 0;
	// create/open a record store with the specified name and configuration
	public static boolean openStore(String storeName, boolean create)
	{
		try {
			recordStore = RecordStore.openRecordStore(storeName, create);
			storeSize = recordStore.getSize();
		} catch (RecordStoreException e) {

			return false;
		}
		// Record ids in a RecordStore start at 1, so the position starts at the first record,
		// offset 0.
		currentRecord = 1;
		recordOffset = 0;
		return true;
	}

	public static void	closeStore()
	{
		try {
			if (recordStore != null) recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {

	}	}

	//Moves current record and record offset to the desired location.
	public static void seekRecord(int whence, int offset)
	{
		int numRecords, recSize;
		try {
			// The size of the highest-numbered record is the length of the data's tail, and is
			// used for seeks from the end.
			numRecords = recordStore.getNumRecords();
			recSize = recordStore.getRecordSize(numRecords);
		} catch (Exception e) {
			// assume the store is empty and create its first record
			try {
				// A store with no records makes getRecordSize fail, so one zero-filled full-size
				// record is added and sizes are read again. If that also fails the position is
				// left unchanged.
				byte[] quickRec = new byte[5*1024];
				recordStore.addRecord(quickRec, 0, 5*1024);
				numRecords = recordStore.getNumRecords();
				recSize = recordStore.getRecordSize(numRecords);
				storeSize = recordStore.getSize();
			} catch (Exception f) {
				return;
		}	}

		// Bytes left in the current record, counted against the fixed record size of 5120, not the
		// record's actual length.
		int sizeLeft = 5*1024 - recordOffset;

		switch (whence) {
		case 0:	// from the start
			// Example: offset 12000 gives record 1 + 12000/5120 = 3 at offset 12000 % 5120 = 1760.
			currentRecord = 1 + offset / (5*1024);	// record ids start at 1
			recordOffset = offset % (5*1024);
			break;
		case 1:	// from the current position
			// If the move crosses the end of this record, the remainder is counted from the start
			// of the next record. Example: offset 4000 at recordOffset 2000 leaves sizeLeft 3120,
			// so the position becomes record+1 at offset 880.
			if (offset > sizeLeft) {
				currentRecord += 1 + (offset - sizeLeft) / (5*1024);
				recordOffset = (offset - sizeLeft) % (5*1024);
			} else {
				recordOffset += offset;
			}
			break;
		case 2:	// from the end
			if (offset > recSize) {
				// From the end, an offset longer than the last record counts back whole 5120-byte
				// records before it. Example: recSize 100 and offset 300 give 200 bytes into the
				// previous record, so it lands on record numRecords-1 at offset 5120-200 = 4920.
				currentRecord = numRecords - 1 - (offset - recSize - 1) / (5*1024);
				recordOffset = (5*1024) - (offset - recSize - 1) % (5*1024) - 1;
			} else {
				currentRecord = numRecords;
				recordOffset = recSize - offset;
			}
			break;
		default:
			break;
		}
		// Clamp a position past the stored data back to the end of the last record. Example: with
		// storeSize 6000, record 2 offset 1000 gives 5120+1000 = 6120, which is past the end, so
		// it moves to the end of the last record.
		if (((currentRecord - 1) * 5*1024) + recordOffset > storeSize)
		{
			currentRecord = numRecords;
			recordOffset = recSize;
	}	}

	// Writes numBytes bytes at the current position, adding records as needed; returns the number written
	public static int writeBytes(byte[] bytes, int numBytes)
	{
		byte[] record = new byte[5*1024];
		int bytesWritten = 0;

		int numRecords;
		try {
			numRecords = recordStore.getNumRecords();
		} catch (Exception e) {
			// With no open store the write does nothing and reports 0 bytes written.
			return 0;
		}

		while (numBytes > 0) {
			int index;
			// Past the last record a new record is appended. It holds only the bytes copied here,
			// so it may be shorter than 5120.
			if (currentRecord > numRecords) {
				// add new record
				index = 0;
				while ((index < 5*1024) && (index < numBytes)) {
					record[index] = bytes[bytesWritten + index];
					index++;
				}
				try {
					recordStore.addRecord(record, 0, index);
					numRecords += 1;
					recordOffset += index;
				} catch (Exception e) {
					return bytesWritten;
				}
			} else {
				index = 0;
				try {
					// Existing records are read whole, patched at recordOffset and written back at
					// full 5120 size. Bytes beyond the old record contents come from the buffer's
					// previous use.
					recordStore.getRecord(currentRecord, record, 0);
				} catch (Exception e) {

				}
				while (((recordOffset + index) < 5*1024) && (index < numBytes)) {
					record[recordOffset + index] = bytes[bytesWritten + index];
					index++;
				}
				try {
					recordStore.setRecord(currentRecord, record, 0, 5*1024);
					recordOffset += index;
				} catch (Exception e) {
					return bytesWritten;
				}
			}
			// A write that reaches the end of a record moves on to the start of the next record.
			if (recordOffset == 5*1024) {
				currentRecord ++;
				recordOffset = 0;
			}
			bytesWritten = bytesWritten + index;
			numBytes = numBytes - index;
		}
		try {
			storeSize = recordStore.getSize();
		} catch (Exception e) {

		}
		return bytesWritten;
	}

	public static int readBytes(byte[] bytes, int numBytes)
	{
		int totalBytesRead = 0;
		int numBytesRead = 0;
		byte[] record = new byte[5*1024];

		int numRecords;
		try {
			numRecords = recordStore.getNumRecords();
		} catch (Exception e) {
			return 0;
		}

		while (numBytes > 0) {
			if (currentRecord > numRecords) {
				// Cant read past end.
				// Move to the end of the store and return the number of bytes read to this point.
				seekRecord(2, 0);
				return totalBytesRead;
			}
			try {
				recordStore.getRecord(currentRecord, record, 0);
			} catch (Exception e) {

			}

			while (((numBytesRead + recordOffset) < 5*1024) && (numBytesRead < numBytes)) {
				bytes[totalBytesRead + numBytesRead] = record[recordOffset + numBytesRead];
				numBytesRead++;
			}
			// Reaching the end of this record moves the read position to the start of the next
			// record, and numBytesRead restarts for the copy from that record.
			if ((numBytesRead + recordOffset) == 5*1024) {
				totalBytesRead += 5*1024 - recordOffset;
				// Move to the next record
				currentRecord ++;
				recordOffset = 0;
				numBytes = numBytes - numBytesRead;
				numBytesRead = 0;
			} else {
				totalBytesRead += numBytesRead;
				recordOffset += numBytesRead;
				// This subtracts the running total, not this chunk. It only works because this
				// branch is reached on the first partial chunk, or in the same pass as the last
				// chunk.
				numBytes = numBytes - totalBytesRead;
		}	}
		return totalBytesRead;
	}

	public static String formatString(String format, int cS, String[] s, int cI, int[] i)
	{
		int len = format.length();
		String r = format;

		for (int x = 0; x < cS; x++) {
			// Each pass replaces the first "%s" still in the string. All "%s" are filled before
			// any "%d", and with fewer markers than cS, indexOf returns -1 and substring throws.
			int pos = r.indexOf("%s");
			String	s1 = r.substring( 0, pos);
			String	s2 = r.substring( pos + 2,  len);
			r = s1 + s[x] + s2;
			len = r.length();	// update length for next substring operations
		}
		// Then replace %d with integers as strings
		for (int x = 0; x < cI; x++) {
			int pos = r.indexOf("%d");
			String	s1 = r.substring( 0, pos);
			String	s2 = r.substring( pos + 2,  len);
			r = s1 + i[x] + s2;
			len = r.length();	// update length for next substring operations
		}

		return r;
	}
}
