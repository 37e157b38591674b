/*
 * Checks two static helpers of GameScreen that need no device: text wrapping at a width, and
 * unsigned int comparison.
 */
package IxneFen;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreenTest
{
	@Test
	public void wrapTextBreaksLongLinesAtSpaces()
	{
		assertArrayEquals(new String[] {"PRESS ANY", "KEY TO", "START"}, GameScreen.wrapText("PRESS ANY KEY TO START", 10));
		// NINJAMISSION has twelve characters, more than the width of 10, so it is cut after ten.
		assertArrayEquals(new String[] {"NINJAMISSI", "ON START"}, GameScreen.wrapText("NINJAMISSION START", 10));
	}

	@Test
	public void lessThanUnsignedComparesAsUnsigned()
	{
		// 0xFF000000 is negative as a signed int, yet it is the larger value unsigned.
		assertTrue(GameScreen.lessThanUnsigned(0x55000000, 0xFF000000));
		assertFalse(GameScreen.lessThanUnsigned(0xFF000000, 0x55000000));
		assertTrue(GameScreen.lessThanUnsigned(0x00FF00, 0x1000000));
	}
}
