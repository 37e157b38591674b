/*
 * Follows the game through the intro, a save at a terminal, Continue game, and stages 2 to 4 to
 * the ending. It reads the save record straight from the Ninja record store. Stage jumps use
 * cheat(), which presses a key, then star (42), then paints four frames.
 */
package GameApplication.NinjaMission;

import static GameApplication.NinjaMission.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/* The intro, saving and continuing, and the stages to the ending */
public class ProgressTest
{
	static byte[] saved() throws Exception
	{
		// Opened without creating, so a missing save throws RecordStoreNotFoundException instead
		// of yielding a record.
		RecordStore rs = RecordStore.openRecordStore("Ninja", false);
		byte[] rec = rs.getRecord(1);
		rs.closeRecordStore();
		return rec;
	}

	static void cheat(int key)
	{
		press(key);
		press(42);
		frames(4);
	}

	@Test
	public void introScrollsByItselfIntoPlay() throws Exception
	{
		start().setState((byte) 15);
		frames(1);
		press(-5);
		for (int i = 0; i < 400 && game.stateCode != 75; i++)
			frames(1);
		assertEquals(75, game.stateCode);
		assertEquals(1, game.stage);
	}

	@Test
	public void terminalSavesAndContinueRestoresIt() throws Exception
	{
		newGame();
		put(16, 294);
		hold(50, 1);
		assertTrue(world().player.flags[0]);
		// (5 << 3) + 5 = 45 and (4 << 3) + 3 = 35. The high nibble of 0x11 is stage 1, and the
		// stage test later reads stage 2 the same way, through saved()[1] >> 4.
		assertArrayEquals(new byte[] {(byte) ((5 << 3) + 5), 0x11, (4 << 3) + 3, 3}, saved());
		game.stage = 0;
		// Clearing the stage to 0 and calling init brings it back to 1 before Continue is chosen
		// from the title menu.
		game.init();
		assertEquals(1, game.stage);
		game.setState((byte) 15);
		frames(1);
		press(-2);
		press(-5);
		frames(3);
		assertEquals(75, game.stateCode);
		NinjaPlayer p = world().player;
		assertEquals(15, p.left);
		assertTrue(p.flags[0] && p.items[7]);
	}

	@Test
	public void stagesTwoThreeFinalCountdownAndEnding() throws Exception
	{
		newGame();
		cheat(49);
		assertEquals(75, game.stateCode);
		assertEquals(2, game.stage);
		assertEquals(2, saved()[1] >> 4);
		cheat(49);
		assertEquals(3, game.stage);
		cheat(49);
		assertEquals(4, game.stage);
		cheat(57);
		assertTrue(world().countdownActive);
		// After 740 frames the countdown still leaves the game in play. Twelve more frames end it
		// on the "You are killed" screen.
		frames(740);
		assertEquals(75, game.stateCode);
		frames(12);
		assertEquals(95, game.stateCode);
		assertEquals("You are killed", game.listItems[0]);
		game.setState((byte) 75);
		cheat(49);
		assertEquals(25, game.stateCode);
		// Caps the ending at 400 frames. It must then return to the title by itself.
		for (int i = 0; i < 400 && game.stateCode == 25; i++)
			frames(1);
		assertEquals(15, game.stateCode);
	}
}
