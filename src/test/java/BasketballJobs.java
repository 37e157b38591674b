import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The jobs, run in the MIDlet's class loader (see BasketballTest). The canvas is taken off the
 * display so that its repaints don't tick the match; a job drives the match clock itself.
 */
public class BasketballJobs
{
	static GameScreen g()
	{
		return Basketball.game;
	}

	static void key(int code)
	{
		Basketball.canvas.keyPressed( code );
		Basketball.canvas.keyReleased( code );
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i ++) {
			g().tick( 100, 125 );
		}
	}

	// presses the item with this code on the current screen
	static void select(int code)
	{
		Widget.getCurrent().focusChild( code );
		key( 53 );
	}

	static int screen()
	{
		return ((Assets)Widget.getCurrent()).id;
	}

	// the main menu, with no match
	static void menu()
	{
		Basketball.display.setCurrent( new Form( "" ) );
		if (null != g()) {
			g().handleEvent( 265, 87, 0 );
		}
		assertEquals( 8, screen() );
	}

	// a new match after the tip-off countdown
	static void match()
	{
		menu();
		select( 1 );
		assertEquals( 36, screen() );
		select( 1 );
		ticks( 51 );
	}

	// the player the user controls
	static Player2 me() throws Exception
	{
		Field f = GameScreen.class.getDeclaredField( "currentPlayer" );
		f.setAccessible( true );
		return (Player2)f.get( g() );
	}

	public static void mainMenuShows()
	{
		menu();
		assertEquals( "New game", Widget.getCurrent().findChild( 1 ).text );
		assertEquals( "Team: Nuggets", Widget.getCurrent().findChild( 2 ).text );
	}

	public static void matchShowsCourtPlayersAndBall()
	{
		match();
		Image im = Image.createImage( 176, 220 );
		Graphics gr = im.getGraphics();
		Widget.paintAll( gr );
		int[] px = new int[176 * 170];
		im.getRGB( px, 0, 176, 0, 12, 176, 170 );
		int lit = 0;
		for (int i = 0; i < px.length; i ++) {
			lit += (0 != (px[i] & 0xffffff)) ? 1 : 0;
		}
		assertTrue( "court drawn", lit > px.length / 2 );
		for (int t = 0; t < 2; t ++) {
			for (int i = 0; i < 5; i ++) {
				assertNotNull( g().getPlayer( t, i ) );
		}	}
		assertTrue( g().getBallZ() >= 0 );
	}

	public static void clockRuns()
	{
		match();
		int c = g().gameClock;
		ticks( 20 );
		assertEquals( c - 2000, g().gameClock );
	}

	public static void userMovesWithKeys() throws Exception
	{
		match();
		Player2 p = me();
		int x = p.getCurX();
		Basketball.canvas.keyPressed( 54 );
		ticks( 5 );
		Basketball.canvas.keyReleased( 54 );
		assertTrue( p.getCurX() > x + 3000 );
	}

	public static void userShootsWithFire() throws Exception
	{
		match();
		Player2 p = me();
		p.resetToBall();
		key( 53 );
		int a = p.getAction();
		assertTrue( "shot, layup or dunk", (2 == a) || (7 == a) || (9 == a) );
		ticks( 10 );
		assertNotSame( p, g().getBallCarrier() );
	}

	public static void madeBasketChangesScore()
	{
		match();
		int before = g().getTeamPoints( 0 ) + g().getTeamPoints( 1 );
		g().setBallCarrier( null );
		g().setState( 2 );
		g().setPosition( 0, 43008, 29000 );
		g().setVelocity( 0, 0, -1000 );
		g().setRimContact( true );
		g().setMoveTime( 2 );
		ticks( 10 );
		assertEquals( before + 2, g().getTeamPoints( 0 ) + g().getTeamPoints( 1 ) );
	}
}
