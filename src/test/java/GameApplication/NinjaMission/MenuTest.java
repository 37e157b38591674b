/*
 * Drives the game's menus with key presses on the canvas shared through Phone, and checks the
 * state code and list items that each press leads to. Only one MIDlet is started for all tests, so
 * earlier tests can leave it on any screen. For that reason each test first resets it, through
 * title() or newGame(), by setting the state directly. press paints one frame after the key, so
 * each assertion sees the state after that frame has handled the key.
 */
package GameApplication.NinjaMission;

import static GameApplication.NinjaMission.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import IxneFen.SoundManager;

/* The menus and the screens they open */
public class MenuTest
{
	/**
	 * Jumps straight to state 15, the title menu with six items according to StartTest, and paints
	 * one frame so the menu is ready for keys.
	 */
	static void title() throws Exception
	{
		start().setState((byte) 15);
		frames(1);
	}

	@Test
	public void titleMenuMovesAndOpensEachScreen() throws Exception
	{
		// Expected state after moving down i times from the top item and selecting it. The stage
		// is cleared to 0 before each choice, and with it the first two items both give 20.
		int[] screens = {20, 20, 105, 115, 120};
		for (int i = 0; i < screens.length; i++)
		{
			title();
			game.stage = 0;
			for (int k = 0; k < i; k++)
				press(-2);
			press(-5);
			assertEquals(screens[i], game.stateCode);
		}
		title();
		// From the first item, -1 lands on the sixth, Exit game, at index 5. exitGameEndsTheMidlet
		// then selects that item.
		press(-1);
		assertEquals(5, game.getScrollPosition());
	}

	@Test
	public void exitGameEndsTheMidlet() throws Exception
	{
		title();
		// Kept so the test can show that, after exiting, a different MIDlet object is current.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		press(-1);
		press(-5);
		frames(2);
		assertEquals(45, game.stateCode);
		assertFalse(game.running);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void mapShowsAreasUntilHashOrRightSoft() throws Exception
	{
		newGame();
		// 35 is Canvas.KEY_POUND (#). In play it opens the map, state 65.
		press(35);
		assertEquals(65, game.stateCode);
		press(-1);
		press(-1);
		// mapStage is a private byte read by reflection. Two -1 presses give 3 and one -2 gives 2,
		// so -1 raises it and -2 lowers it.
		assertEquals((byte) 3, field("mapStage"));
		press(-2);
		assertEquals((byte) 2, field("mapStage"));
		press(35);
		assertEquals(75, game.stateCode);
		// Back in play, # opens the map again, and the right soft key -7 must also return to state
		// 75.
		press(35);
		press(-7);
		assertEquals(75, game.stateCode);
	}

	@Test
	public void pauseAndInGameMenu() throws Exception
	{
		newGame();
		// -7 in play opens the in-game menu, state 70, with three items.
		press(-7);
		assertEquals(70, game.stateCode);
		assertArrayEquals(new String[] {"Resume game", "Settings", "Back to title"}, game.listItems);
		press(-5);
		assertEquals(75, game.stateCode);
		press(-7);
		press(-2);
		press(-5);
		assertEquals(105, game.stateCode);
		press(-7);
		assertEquals(70, game.stateCode);
		press(-2);
		press(-2);
		press(-5);
		assertEquals(71, game.stateCode);
		press(-5);
		assertEquals(75, game.stateCode);
		// -6 from play leads to state 71 with seven list items. The next test walks that list to
		// start a new game.
		press(-6);
		assertEquals(71, game.stateCode);
		assertEquals(7, game.listItems.length);
	}

	@Test
	public void newGameFromInGameMenuLeavesTheOldWorld() throws Exception
	{
		NinjaStage old = newGame();
		// Setting the flag lets the test tell a newly built stage from the old one reset: it
		// checks both identity and the flag.
		old.countdownActive = true;
		press(-6);
		press(-2);
		press(-5);
		// Matches the four frames that Phone.newGame waits after starting a game, before state 50
		// is checked.
		frames(4);
		assertEquals(50, game.stateCode);
		assertNotSame(old, world());
		assertFalse(world().countdownActive);
	}

	@Test
	public void settingsToggleAndPersistInRecordStoreGame() throws Exception
	{
		title();
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		assertEquals("Sound OFF", game.listItems[0]);
		press(-2);
		press(-5);
		assertEquals("Vibration OFF", game.listItems[1]);
		// Opened without creating, so the test fails if no settings record was written. Byte 0 of
		// record 1 is 0 after sound is turned off.
		RecordStore rs = RecordStore.openRecordStore("Game", false);
		assertEquals(0, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		press(-5);
		press(-1);
		press(-5);
		// A fresh SoundManager that loads from the store shows the toggles back on were written to
		// the store, not only held in memory.
		SoundManager restarted = new SoundManager();
		restarted.loadSettings();
		assertTrue(restarted.isSoundOn() && restarted.isVibrationOn());
		press(-7);
		assertEquals(15, game.stateCode);
	}

	@Test
	public void instructionsScrollAndAboutReturn() throws Exception
	{
		title();
		for (int k = 0; k < 3; k++)
			press(-2);
		press(-5);
		assertEquals(115, game.stateCode);
		// Holding -2 for five frames scrolls the text, which makes the offset negative.
		hold(-2, 5);
		assertTrue(game.getScrollOffset() < 0);
		press(-7);
		assertEquals(15, game.stateCode);
		for (int k = 0; k < 4; k++)
			press(-2);
		press(-5);
		assertEquals(120, game.stateCode);
		assertEquals("Ninja Mission", game.listItems[1]);
		press(-7);
		assertEquals(15, game.stateCode);
	}

	@Test
	public void missionFailedReturnsToTitle() throws Exception
	{
		newGame();
		// under the blade camera of row 3
		put(470, 394);
		// 45 frames give the camera time to catch the ninja and raise the alarm screen, state 95.
		frames(45);
		assertEquals(95, game.stateCode);
		assertEquals("Alarm activated", game.listItems[0]);
		// The failed screen needs both wall-clock time and painted frames before a -5 press takes
		// it back to the title.
		Thread.sleep(1900);
		frames(65);
		press(-5);
		assertEquals(15, game.stateCode);
	}

	@Test
	public void missionFailedReturnsToTitleByItself() throws Exception
	{
		newGame();
		world().player.health = 0;
		frames(2);
		assertEquals(95, game.stateCode);
		Thread.sleep(1900);
		// On the 128-pixel device that Phone starts, this is 88 frames. With no key press, the
		// screen returns to the title by itself.
		frames(game.getHeight() - 40);
		assertEquals(15, game.stateCode);
	}
}
