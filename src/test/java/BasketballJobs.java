/*
 * Static test scenarios that drive the game through the same paths a user does. key() and select()
 * feed key codes to the canvas and focus items on the current screen, ticks() advances the match,
 * and screen() reads the id of the Assets screen in front. menu() and match() bring the program to
 * a known start, either the main menu with the Nuggets at home or a running match past tip-off,
 * whatever earlier scenarios left behind. field() reads private state by reflection. Each test
 * then places players, ball states or clocks directly and checks screens, points, actions or
 * stored bytes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tests, run in the MIDlet's class loader (see BasketballTest). The canvas is taken off the
 * display so that its repaints don't tick the match; a test drives the match clock itself.
 */
public class BasketballJobs
{
	static GameScreen g()
	{
		return Basketball.game;
	}

	static void key(int code)
	{
		// A full tap: both the press (513) and the release (514) go through the canvas's key
		// routing, where the soft keys -6 and -7 act on the press only.
		Basketball.canvas.keyPressed( code );
		Basketball.canvas.keyReleased( code );
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i ++) {
			// clockRuns shows that 20 of these ticks take 2000 off gameClock, so the first
			// argument is milliseconds of match time per tick.
			g().tick( 100, 125 );
		}
	}

	// presses the item with this code on the current screen
	static void select(int code)
	{
		Widget.getCurrent().focusChild( code );
		// Key code 53 is the 5 key; the tests use it both to press a focused item and as the fire
		// key in a match.
		key( 53 );
	}

	static int screen()
	{
		Widget w = Widget.getCurrent();
		// Any other widget in front, such as the match itself, reads as 0; poundCallsPlays relies
		// on this after the play menu closes.
		return (w instanceof Assets) ? ((Assets)w).id : 0;
	}

	// the main menu, with no match
	static void menu()
	{
		Basketball.display.setCurrent( new Form( "" ) );
		if (null != g()) {
			// Event 265 with code 87 is the quit command of the pause and results screens; menu()
			// expects screen 8 to follow.
			g().handleEvent( 265, 87, 0 );
		}
		assertEquals( 8, screen() );
		// The team and side are Assets statics that survive between tests. There are two teams and
		// two sides, so at most one press of each item restores Nuggets at home.
		if (!"Team: Nuggets".equals( Widget.getCurrent().findChild( 2 ).text )) {
			select( 2 );
		}
		if (!"Side: Home".equals( Widget.getCurrent().findChild( 3 ).text )) {
			select( 3 );
		}
	}

	// a new match after the tip-off countdown
	static void match()
	{
		menu();
		select( 1 );
		assertEquals( 36, screen() );
		// Item 1 on screen 36 closes it and toggles pause, which starts play.
		select( 1 );
		ticks( 51 );
	}

	static Object field(Class c, Object o, String name) throws Exception
	{
		// getDeclaredField sees only fields declared by c itself, so c must be the declaring
		// class, for example Widget for ofsY.
		Field f = c.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( o );
	}

	// the period's clock runs out with a dead ball on the floor
	static void endPeriod()
	{
		g().setBallState( 5 );
		g().setPosition( 0, 0, 0 );
		g().setVelocity( 0, 0, 0 );
		// With the clock forced to 0, the single tick that follows ends the period.
		g().gameClock = 0;
		ticks( 1 );
	}

	// p takes the ball in its frontcourt
	static void give(Player2 p)
	{
		// The y value is scaled by p's side, so the same call serves a player of either team.
		p.setPos( 0, p.getSide() * 20480, 0 );
		p.takeBall();
	}

	// the player the user controls
	static Player2 me() throws Exception
	{
		return (Player2)field( GameScreen.class, g(), "currentPlayer" );
	}

	public static void mainMenuShows()
	{
		menu();
		assertEquals( "New game", Widget.getCurrent().findChild( 1 ).text );
		assertEquals( "Team: Nuggets", Widget.getCurrent().findChild( 2 ).text );
		assertNull( "a missing pack gives an empty table", new Widget( "/none.pak", "1" ).getString( 112 ) );
	}

	public static void matchShowsCourtPlayersAndBall()
	{
		match();
		// Rows 12 to 181 (170 rows) are read: the area above y 182, which the canvas leaves
		// unpainted while a match exists.
		Image im = Image.createImage( 176, 220 );
		Graphics gr = im.getGraphics();
		Widget.paintAll( gr );
		int[] px = new int[176 * 170];
		im.getRGB( px, 0, 176, 0, 12, 176, 170 );
		int lit = 0, home = 0, away = 0;
		for (int i = 0; i < px.length; i ++) {
			lit += (0 != (px[i] & 0xffffff)) ? 1 : 0;
			// These are the main jersey colours (row 2 of Assets.COLORS) of the Nuggets and the
			// Comets.
			home += (0x4fa8e0 == (px[i] & 0xffffff)) ? 1 : 0;	// the teams' jersey colours
			away += (0xc81414 == (px[i] & 0xffffff)) ? 1 : 0;
		}
		// More than half of the 29920 pixels (176 × 170) must be non-black.
		assertTrue( "court drawn", lit > px.length / 2 );
		assertTrue( "players drawn " + home + " " + away, (home > 20) && (away > 20) );
	}

	public static void clockRuns()
	{
		match();
		int c = g().gameClock;
		ticks( 20 );
		// 20 ticks of 100 ms take 2000 ms off the countdown.
		assertEquals( c - 2000, g().gameClock );
	}

	public static void userMovesWithKeys() throws Exception
	{
		match();
		Player2 p = me();
		int x = p.getCurX();
		// The 6 key is held across five ticks, not tapped, and x must grow by more than 3000
		// units.
		Basketball.canvas.keyPressed( 54 );
		ticks( 5 );
		Basketball.canvas.keyReleased( 54 );
		assertTrue( p.getCurX() > x + 3000 );
	}

	public static void userShootsWithFire() throws Exception
	{
		match();
		Player2 p = me();
		give( p );
		key( 53 );
		int a = p.getAction();
		assertTrue( "shot, layup or dunk", (2 == a) || (7 == a) || (9 == a) );
		ticks( 10 );
		assertNotSame( p, g().getBallCarrier() );
	}

	public static void userChoosesTeamAndSide() throws Exception
	{
		menu();
		select( 2 );
		select( 3 );
		assertEquals( "Team: Comets", Widget.getCurrent().findChild( 2 ).text );
		// With the Comets chosen and the side set to Away, Assets fills teamIds[1] = 1 and
		// teamIds[0] = 1 - 1 = 0, so the user plays at court index 1.
		select( 1 );
		assertEquals( "Comets", Basketball.teamNames[1] );
		assertEquals( "Nuggets", Basketball.teamNames[0] );
		assertEquals( 1, me().getCourtIndex() );
	}

	public static void zeroPassesWithTheBallAndSwitchesWithout() throws Exception
	{
		match();
		Player2 p = me();
		// Without the ball, the 0 key moves control to another player; with the ball it passes
		// (action 8).
		key( 48 );
		assertNotSame( p, me() );
		give( me() );
		key( 48 );
		assertEquals( "pass", 8, me().getAction() );
	}

	public static void doubleTapSpins() throws Exception
	{
		match();
		Player2 p = me();
		Field f = Player2.class.getDeclaredField( "passing" );
		f.setAccessible( true );
		f.setByte( p, (byte)16 );	// above any roll against any defender
		give( p );
		ticks( 2 );
		// A tap of 6, then a second press held for one tick, makes the double tap that gives
		// action 14.
		key( 54 );
		Basketball.canvas.keyPressed( 54 );
		ticks( 1 );
		Basketball.canvas.keyReleased( 54 );
		assertEquals( "spin", 14, p.getAction() );
	}

	public static void starShowsPlayerLabels() throws Exception
	{
		match();
		SpriteLabel a = g().getPlayer( me().getCourtIndex(), 0 ).getAnimator();
		boolean shown = ((Boolean)field( SpriteLabel.class, a, "hasText" )).booleanValue();
		// The * key toggles the labels, so the check compares against the earlier state rather
		// than a fixed value; PG is the label of slot 0.
		key( 42 );
		assertEquals( !shown, ((Boolean)field( SpriteLabel.class, a, "hasText" )).booleanValue() );
		assertEquals( "PG", field( SpriteLabel.class, a, "text" ) );
	}

	public static void poundCallsPlays() throws Exception
	{
		match();
		give( me() );
		ticks( 1 );
		// The # key opens play screen 43; Assets passes the selected item code (9) to setPlanCode
		// and closes the screen.
		key( 35 );
		assertEquals( 43, screen() );
		select( 9 );
		assertEquals( 9, g().getPlanCode() );
		assertEquals( 0, screen() );
	}

	public static void fireOnDefenseStealsOrBlocks() throws Exception
	{
		match();
		Player2 p = me();
		Player2 c = g().getPlayer( 1 - p.getCourtIndex(), 0 );
		give( c );
		g().setPlan( c.getCourtIndex(), 0 );	// a live possession, no inbound
		// p is placed 1024 units to the side of the carrier at the same y, within reach for a
		// steal or block.
		p.setPos( c.getCurX() + 1024, c.getCurY(), 0 );
		ticks( 1 );
		key( 53 );
		int a = p.getAction();
		assertTrue( "steal or block", (15 == a) || (5 == a) );

		// a runner facing the stealing carrier just to his right meets him, off the centre too
		g().setPlan( p.getCourtIndex(), 0 );
		int[] at = (int[])field( Player2.class, p, "pos" ), to = (int[])field( Player2.class, c, "pos" );
		// The private pos arrays are written directly so the places are exact: c stands 2048 units
		// to p's right (x -18432 against -20480), both at y 0.
		at[0] = -20480;
		at[1] = to[1] = 0;
		to[0] = -18432;
		p.setAction( 1 );
		c.setAction( 4 );
		p.setFacing( 4, true );
		assertTrue( p.tryTrap( c ) );
	}

	public static void pauseResumeAndQuit()
	{
		match();
		// The left soft key pauses a running match and shows pause screen 37; item 1 resumes play,
		// and the right soft key quits to the menu.
		key( -6 );
		assertEquals( 37, screen() );
		assertFalse( g().isRunning() );
		select( 1 );
		assertTrue( g().isRunning() );
		key( -7 );
		assertNull( g() );
		assertEquals( 8, screen() );
	}

	public static void periodEndsAndTieGoesToOvertime()
	{
		match();
		endPeriod();
		assertEquals( 37, screen() );
		assertEquals( 2, g().quarter );
		select( 1 );
		// The score stays level, so ending period 4 must start period 5 with a fresh clock.
		g().quarter = 4;
		endPeriod();
		assertEquals( "tie", g().getTeamPoints( 0 ), g().getTeamPoints( 1 ) );
		assertEquals( 37, screen() );
		assertEquals( 5, g().quarter );
		assertTrue( g().gameClock > 0 );
		assertEquals( "overtime keeps the second-half baskets", g().getDirectionFor( 0 ), g().getTeamDirection( 0 ) );
	}

	// each of three players by a loose ball wins it at times, by their speed
	public static void looseBallGoesToEachNearbyPlayer()
	{
		match();
		int[] wins = new int[3];
		// In 300 trials, player 0 stands on the ball and the others 1024 and 2048 units away. The
		// nearest must win fewer than half, and each of the others more than 50.
		for (int k = 0; k < 300; k ++) {
			g().setBallState( 0 );
			g().setBallCarrier( null );
			g().setPosition( 0, 0, 0 );
			for (int i = 0; i < 3; i ++) {
				g().getPlayer( 0, i ).setPos( i * 1024, 0, 0 );
				g().getPlayer( 0, i ).setAction( 6 );
			}
			g().assignBall();
			for (int i = 0; i < 3; i ++) {
				wins[i] += (g().getBallCarrier() == g().getPlayer( 0, i )) ? 1 : 0;
			}
		}
		assertTrue( wins[0] + " " + wins[1] + " " + wins[2], (wins[0] < 150) && (wins[1] > 50) && (wins[2] > 50) );
	}

	// the save store's records: a write across a record's end, then one past the last record
	public static void storeWritesAcrossRecords()
	{
		// a holds 1 to 300 as bytes and c holds its last 100, so writing a's first 200 bytes and
		// then c rewrites all of a.
		byte[] a = new byte[300], b = new byte[300], c = new byte[100];
		for (int i = 0; i < 300; i ++) {
			a[i] = (byte)(i + 1);
		}
		System.arraycopy( a, 200, c, 0, 100 );
		try {
			// Deleting first gives an empty store; the exception raised when none exists is
			// ignored.
			javax.microedition.rms.RecordStore.deleteRecordStore( "records" );
		} catch (Exception e) {
		}
		Widget.openStore( "records", true );
		Widget.seekRecord( 0, 5000 );
		assertEquals( 200, Widget.writeBytes( a, 200 ) );
		assertEquals( 100, Widget.writeBytes( c, 100 ) );
		Widget.seekRecord( 0, 5000 );
		assertEquals( 300, Widget.readBytes( b, 300 ) );
		Widget.closeStore();
		assertArrayEquals( a, b );
	}

	public static void matchEndsWithResults() throws Exception
	{
		// Short periods let the match end within the loop's 3000 ticks; the default is put back
		// afterwards for later tests.
		Basketball.quarterLength = 3000;
		match();
		g().addPoints( 0, 2 );	// no overtime
		for (int i = 0; (i < 3000) && (11 != screen()); i ++) {
			// Item 1 on pause screen 37 goes on after each period.
			if (37 == screen()) {
				select( 1 );
			}
			ticks( 1 );
			if (0 == screen()) {
				// While the match is in front, the loop presses 0 on every tenth tick and 5 on the
				// others.
				key( (0 == i % 10) ? 48 : 53 );
			}
		}
		Basketball.quarterLength = 180000;
		assertEquals( 11, screen() );
		String s = Widget.getCurrent().findChild( 20 ).text;
		// The summary from screen 11 lists the home team first: name, points, then the field goal
		// line.
		assertTrue( s, s.startsWith( "Nuggets " + g().getTeamPoints( 0 ) + "\nField goals " ) );
		assertTrue( s, s.indexOf( "\nComets " + g().getTeamPoints( 1 ) + "\n" ) > 0 );
		int y = ((Integer)field( Widget.class, Widget.getCurrent().findChild( 20 ), "ofsY" )).intValue();
		// A timer event (516) sent to the text widget scrolls it by one row.
		Widget.dispatchEvent( Widget.getCurrent().findChild( 20 ), 516, 0, 0 );
		assertEquals( "scrolls", y + 1, ((Integer)field( Widget.class, Widget.getCurrent().findChild( 20 ), "ofsY" )).intValue() );
		select( 87 );
		assertEquals( 8, screen() );
		assertNull( g() );
	}

	public static void savedMatchResumes() throws Exception
	{
		menu();
		select( 2 );
		// With the Comets chosen at home, slot 0 holds the Comets and slot 1 the Nuggets.
		select( 1 );
		ticks( 80 );
		int q = g().quarter, c = g().gameClock, h = g().getTeamPoints( 0 ), a = g().getTeamPoints( 1 );
		key( -6 );
		// Item 2 on screen 37 writes the save, including both team ids at offset 2043, and 87 then
		// quits.
		select( 2 );
		select( 87 );
		select( 2 );	// back to the Nuggets: the teams come from the save
		// Item 4 restores the save; the team ids read back from the save override the Nuggets now
		// chosen on the menu.
		select( 4 );
		assertEquals( "Comets", Basketball.teamNames[0] );
		assertEquals( "Nuggets", Basketball.teamNames[1] );
		assertEquals( q, g().quarter );
		assertEquals( c, g().gameClock );
		assertEquals( h, g().getTeamPoints( 0 ) );
		assertEquals( a, g().getTeamPoints( 1 ) );
		// startMatch toggles pause after a restore, so play runs again.
		assertTrue( g().isRunning() );
	}

	public static void noSaveNoResume() throws Exception
	{
		menu();
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore( "savegame.dat" );
		} catch (Exception e) {
		}
		select( 4 );
		assertNull( g() );
		assertEquals( "No saved game", Widget.getCurrent().findChild( 4 ).text );
	}

	public static void matchLoadingShowsItsSteps()
	{
		menu();
		select( 1 );
		// startMatch zeroes totalSteps at its end but leaves done as it was, so the count of
		// loading steps can still be read.
		assertTrue( Basketball.overlay.done >= 16 );
	}

	public static void threePointerScoresThreeAndShotClockExpiryGivesTheBallAway() throws Exception
	{
		match();
		Player2 p = me();
		int t = p.getCourtIndex();
		give( p );
		g().setPlan( t, 0 );
		p.setPos( 0, p.getSide() * 10240, 0 );
		key( 53 );
		// This waits up to 20 ticks for ball state 2, then forces the shot to go in.
		for (int i = 0; (i < 20) && (2 != g().getBallState()); i ++) {
			ticks( 1 );
		}
		g().setShotGoesIn( true );	// the shot goes in
		int before = g().getTeamPoints( t );
		ticks( 30 );
		assertEquals( before + 3, g().getTeamPoints( t ) );

		give( p );
		g().setPlan( t, 0 );
		g().shotClock = 800;
		ticks( 1 );
		assertEquals( 38, screen() );
		// After the violation, the shot clock is 24200 and notice 38, one of the self-closing
		// notices 38 to 42, is in front.
		assertEquals( 24200, g().shotClock );
		assertTrue( "the other team inbounds", g().isInbounding( 1 - t ) );
	}

	public static void outOfBoundsAndBackcourtAreViolations() throws Exception
	{
		match();
		Player2 p = me();
		give( p );
		g().setPlan( p.getCourtIndex(), 0 );
		g().setBallCarrier( null );
		g().setBallState( 0 );
		// A free ball at x 30000 gives the out-of-bounds notice 39.
		g().setPosition( 30000, 0, 0 );
		ticks( 1 );
		assertEquals( "out of bounds", 39, screen() );
		give( p );
		g().setPlan( p.getCourtIndex(), 0 );
		Field f = GameScreen.class.getDeclaredField( "notBroughtUp" );	// not yet brought up
		f.setAccessible( true );
		f.setBoolean( g(), true );
		ticks( 2 );
		assertEquals( 39, screen() );
		// Moving to the opposite half after the ball has been brought up gives notice 41.
		p.setPos( 0, -p.getSide() * 10240, 0 );
		ticks( 1 );
		assertEquals( "backcourt", 41, screen() );
	}
}
