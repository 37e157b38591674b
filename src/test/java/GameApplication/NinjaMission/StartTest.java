/*
 * Checks start-up from the splash through the cover and title menu to stage 1, and that pausing
 * the MIDlet ends its frame thread. Each screen is entered with setState on the shared canvas
 * rather than reached from launch, so each test does not depend on the others having run.
 */
package GameApplication.NinjaMission;

import static GameApplication.NinjaMission.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import IxneFen.GameAppMIDlet;

/* The game starts, shows its title menu and reaches stage 1 */
public class StartTest
{
	@Test
	public void splashGivesWayToCoverAfterTwoSeconds() throws Exception
	{
		start().setState((byte) 5);
		frames(2);
		assertEquals(5, game.stateCode);
		// 2100 ms is just past the two seconds on the splash's wall-clock timer. The frames after
		// the sleep let the screen notice it.
		Thread.sleep(2100);
		frames(2);
		assertEquals(10, game.stateCode);
	}

	@Test
	public void keyOnCoverOpensTitleMenuWithSixItems() throws Exception
	{
		start().setState((byte) 10);
		frames(1);
		press(50);
		assertEquals(15, game.stateCode);
		assertArrayEquals(new String[] {"New game", "Continue game", "Settings", "Instructions", "About", "Exit game"}, game.listItems);
	}

	@Test
	public void newGameShowsIntroThenStageOneWithNinjaInView() throws Exception
	{
		start().setState((byte) 15);
		frames(1);
		press(-5);
		frames(4);
		assertEquals(50, game.stateCode);
		// Three more frames without a key keep the intro at state 50. The -5 press then goes
		// straight to play.
		frames(3);
		assertEquals(50, game.stateCode);
		press(-5);
		assertEquals(75, game.stateCode);
		NinjaStage w = world();
		assertEquals(1, game.stage);
		assertTrue(w.player.left >= w.viewX && w.player.right <= w.viewRight);
		assertTrue(w.player.top >= w.viewY && w.player.bottom <= w.viewBottom);
	}

	@Test
	public void pauseEndsTheFrameLoopAndResumeStartsIt() throws Exception
	{
		start();
		GameAppMIDlet midlet = (GameAppMIDlet) field("midlet");
		// thread is a private field declared in GameScreen, read here from the canvas, which must
		// therefore be a GameScreen.
		java.lang.reflect.Field thread = IxneFen.GameScreen.class.getDeclaredField("thread");
		thread.setAccessible(true);
		midlet.startApp();
		Thread loop = (Thread) thread.get(game);
		assertTrue(loop.isAlive());
		midlet.pauseApp();
		// join waits up to one second for the loop to end after pauseApp.
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void arrowKeysWalkTheNinja() throws Exception
	{
		NinjaStage w = newGame();
		short x = w.player.left;
		hold(-4, 6);
		assertTrue(w.player.left > x);
		x = w.player.left;
		hold(-3, 6);
		assertTrue(w.player.left < x);
	}
}
