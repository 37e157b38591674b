package IxneFen;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreenTest
{
	@Test
	public void wrapTextBreaksLongLinesAtSpaces()
	{
		String[] lines = GameScreen.wrapText("PRESS ANY KEY TO START", 10);
		assertTrue(lines.length > 1);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], lines[i].length() <= 10);
	}

	@Test
	public void lessThanUnsignedComparesAsUnsigned()
	{
		assertTrue(GameScreen.lessThanUnsigned(0x55000000, 0xFF000000));
		assertFalse(GameScreen.lessThanUnsigned(0xFF000000, 0x55000000));
		assertTrue(GameScreen.lessThanUnsigned(0x00FF00, 0x1000000));
	}
}
