/*
 * The MIDlet's start-up and a static hub shared by every screen. startApp builds the display, the
 * canvas, the two bitmap fonts, the string table, the overlay and the main menu, and does this
 * once. Its static fields hold the running match, the current screen and both teams' names,
 * colours and rosters, which Assets.loadTeam fills per slot. The small helpers wrap randomness,
 * integer square root and loading of images and sounds. Each loader returns null on any failure,
 * so callers test for null instead of catching.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas, the fonts, the string table and the main menu, and holds what
 * the match and the screens share.
 */
public class Basketball extends MIDlet
{
	public	static	GameScreen			game;
	public	static	BasketballCanvas	canvas;
	public	static	Overlay				overlay;
	public	static	Widget				texts;
	public	static	Widget				currentScreen;
	static	Display						display;

	public	static	int			saveStep;
	public	static	boolean		saveComplete;
	public	static	int			quarterLength = 180000;	// ms of play in a period
	public	static	int			difficulty;
	public	static	int			matchMode;
	public	static	int			selectedCommand;
	public	static	boolean		menuActive;
	public	static	boolean		vibrationEnabled = true;

	// slot 0 is the home team, slot 1 the away team
	public	static	String[]	teamNames		= new String[2];
	public	static	String[]	teamShortNames	= new String[2];
	public	static	String[]	teamAbbrevs		= new String[2];
	public	static	byte[][][]	teamColors		= new byte[2][7][4];	// {PLTE index, R, G, B}
	public	static	byte[][]	rosterRatings		= new byte[2][5];	// the rosters, in Player2.configure's order
	public	static	byte[][]	rosterCloseShooting	= new byte[2][5];
	public	static	byte[][]	rosterLongShooting	= new byte[2][5];
	public	static	byte[][]	rosterAggression	= new byte[2][5];
	public	static	byte[][]	rosterSpeed	= new byte[2][5];
	public	static	byte[][]	rosterJumping		= new byte[2][5];
	public	static	byte[][]	rosterPassing	= new byte[2][5];
	public	static	String[][]	rosterFirstNames	= new String[2][5];
	public	static	String[][]	rosterLastNames	= new String[2][5];

	private	static	Random		rnd = new Random();

	protected void startApp()
	{
		// startApp can be called again after a pause; a canvas that already exists means set-up is
		// done, so the menu or match in progress stays untouched.
		if (null != canvas) {
			return;
		}
		display = Display.getDisplay( this );
		canvas = new BasketballCanvas();
		display.setCurrent( canvas );
		// The fonts are configured before the string table and the first screen are built.
		Widget.configure( "/font.png", 5, 7, 1, new byte[] { 1, 3, 5, 4, 4, 4, 1, 2, 2, 3, 3, 2, 3, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 1, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 3, 4, 5, 5, 4, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 1, 2, 3, 2, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 3, 3, 3 },
			"/fontalt.png", 6, 7, 1, new byte[] { 2, 4, 6, 5, 5, 5, 2, 3, 3, 4, 4, 3, 4, 2, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 2, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 4, 5, 6, 6, 5, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 3, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 4 } );
		texts = new Widget( "/basketball.pak", "strings" );
		overlay = new Overlay();
		// The Assets constructor registers screen 8 as a root widget and shows it, so this also
		// puts the menu in front.
		currentScreen = new Assets( 8 );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static int abs(int n)
	{
		// Integer.MIN_VALUE stays negative, since negating it overflows back to itself.
		return (n < 0) ? -n : n;
	}

	public static int random()
	{
		// Clearing the sign bit gives 0 to 2^31-1; for example -5 (0xfffffffb) becomes 0x7ffffffb,
		// so callers can take it modulo n without getting a negative result.
		return rnd.nextInt() & 0x7fffffff;
	}

	public static int randomInt(int n)
	{
		// n must be positive, or nextInt throws IllegalArgumentException; the result runs from 0
		// to n-1.
		return rnd.nextInt( n );
	}

	public static int sqrt(int n)
	{
		// The cast truncates toward zero: sqrt(10) gives 3.
		return (int)Math.sqrt( n );
	}

	public static Image loadImage(String path)
	{
		try {
			return Image.createImage( path );
		} catch (Exception e) {
			// A missing or unreadable image yields null, so callers must check it before drawing.
			return null;
		}
	}

	public static Player loadSound(String path, String mime)
	{
		try {
			InputStream in = path.getClass().getResourceAsStream( path );
			Player p = Manager.createPlayer( in, mime );
			// realize acquires the player's data now; any exception, from a missing resource to an
			// unsupported type, gives null, which playSound and releaseSound both accept.
			p.realize();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	public static void playSound(Player p, int loops)
	{
		if (null == p) { return; }
		try {
			// setLoopCount must come before start, because it is refused on a started player; any
			// exception is swallowed, so sound trouble never stops the game.
			p.setLoopCount( loops );
			p.start();
		} catch (Exception e) {
		}
	}

	public static void releaseSound(Player p)
	{
		if (null != p) {
			// A closed player cannot be started again.
			p.close();
		}
	}

	public static void vibrate(int ms)
	{
		// display is set only in startApp, so this works only after start-up.
		display.vibrate( ms );
	}

	// Ends the running match: it is closed, which stops its sounds, before endGame opens the menu.
	public static void stopMatch()
	{
		game.close();
	}
}
