package IxneFen.GameEnvironment;

import static org.junit.Assert.*;

import org.junit.Test;

import IxneFen.GameEnvironment.GameObject2D.Block;
import IxneFen.GameEnvironment.GameObject2D.GameObject;

public class GameObject2DTest
{
	@Test
	public void boxesThatOnlyTouchDoNotOverlap()
	{
		Block floor = new Block((byte) 2, (short) 0, (short) 94, (short) 150, (short) 101);
		// standing on it, and walked off its right edge
		assertFalse(GameWorld.overlaps(floor, (short) 10, (short) 71, (short) 19, (short) 94));
		assertFalse(GameWorld.overlapX(floor, (short) 150, (short) 159));
		assertTrue(GameWorld.overlaps(floor, (short) 145, (short) 90, (short) 154, (short) 95));
		assertFalse(GameWorld.overlapY(floor, (short) 101, (short) 120));
	}

	@Test
	public void newPoseRestartsItsClockAndHitsTakeHealth()
	{
		GameWorld.frameCount = 10;
		GameObject o = new GameObject((short) 0, (short) 0, (short) 9, (short) 23, (byte) 80);
		o.health = 5;
		GameWorld.frameCount = 20;
		o.setPose((byte) 80);
		assertEquals(10, o.actionStart);
		o.setPose((byte) 110);
		assertEquals(20, o.actionStart);
		o.setAction((byte) 2);
		assertEquals(3, o.health);
		assertTrue(o.blinking);
	}
}
