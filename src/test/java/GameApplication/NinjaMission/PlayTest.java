/*
 * Checks the ninja's movement, weapons, doors, lifts, pickups and enemies on stage 1. It holds
 * MIDP number keys and the arrow codes for counted frames, then reads the fields of the player,
 * enemies and mechanisms. Each test starts from Phone.newGame, and most place the ninja with put,
 * so expected values are fixed stage coordinates such as the floor bottom of 394.
 */
package GameApplication.NinjaMission;

import static GameApplication.NinjaMission.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/* Playing stage 1 with the phone's keys */
public class PlayTest
{
	@Test
	public void walkStopsAtBoxAndJumpRightLandsOnIt() throws Exception
	{
		NinjaStage w = newGame();
		// Walking right (-4) from the start stops against the box, whose left edge is at x 63.
		hold(-4, 12);
		assertEquals(63, w.player.right + 1);
		// Key 51 (KEY_NUM3) jumps right. The ninja lands on ground of kind 1, 22 pixels above the
		// floor at 394.
		hold(51, 4);
		frames(6);
		assertEquals(1, w.player.ground.kind);
		assertEquals(394 - 22, w.player.bottom);
		// Key 49 (KEY_NUM1) jumps back left, down to the floor and clear of the box.
		hold(49, 10);
		frames(4);
		assertEquals(394, w.player.bottom);
		assertTrue(w.player.right < 63);
	}

	@Test
	public void crouchWhileDownHeld() throws Exception
	{
		NinjaStage w = newGame();
		// Pressed without a release, so the pose can be checked while the key is held: 40 while
		// down is held, 120 once it is released.
		game.keyPressed(56);
		frames(2);
		assertEquals(40, w.player.pose);
		game.keyReleased(56);
		frames(1);
		assertEquals(120, w.player.pose);
	}

	@Test
	public void climbLadderUpToThePlank() throws Exception
	{
		NinjaStage w = newGame();
		((Stage) w.rows[3].cells[1]).enemies[0].health = 0;
		NinjaPlayer p = put(220, 394);
		game.keyPressed(50);
		frames(3);
		// pose / 10 gives the pose group, which is 3 after three frames of key 50 at the ladder.
		assertEquals(3, p.pose / 10);
		frames(24);
		game.keyReleased(50);
		frames(8);
		assertEquals(280, p.bottom);
	}

	@Test
	public void swordThenShurikenAndGrenadeCounts() throws Exception
	{
		NinjaStage w = newGame();
		// Key 53 (KEY_NUM5) uses the current weapon and key 48 (KEY_NUM0) cycles weapons. Without
		// items[5], the cycle goes from 0 to 1 and back to 0. With it, two presses reach weapon 2,
		// whose use drops grenades to 2.
		hold(53, 1);
		assertEquals(11, w.player.pose);
		frames(1);
		hold(48, 1);
		assertEquals(1, w.player.weapon);
		hold(53, 1);
		assertEquals(4, w.player.shuriken);
		assertEquals(2, w.player.shurikenDirection);
		hold(48, 1);
		assertEquals(0, w.player.weapon);
		w.player.items[5] = true;
		hold(48, 1);
		hold(48, 1);
		assertEquals(2, w.player.weapon);
		frames(1);
		hold(53, 1);
		assertEquals(2, w.player.grenades);
		assertTrue(w.player.visible);
	}

	@Test
	public void dashNeedsItemSixThenMovesTwentyAFrame() throws Exception
	{
		NinjaStage w = newGame();
		put(300, 394);
		// Without the dash item, key 57 leaves left at 300. Keys 50 then star (42) follow the same
		// key-then-star pattern as ProgressTest's cheat. After them, three frames of 57 give 340 =
		// 300 + 2 × 20.
		hold(57, 1);
		assertEquals(300, w.player.left);
		press(50);
		press(42);
		hold(57, 3);
		assertEquals(50, w.player.pose / 10 * 10);
		assertEquals(340, w.player.left);
	}

	@Test
	public void liftCarriesTheNinja() throws Exception
	{
		NinjaStage w = newGame();
		// Feet at 30 - 8 = 22 leave the ninja falling, so he lands on mechanisms[1] of row 0, cell
		// 1.
		NinjaPlayer p = put(218, 30 - 8);
		frames(3);
		Stage cell = (Stage) w.rows[0].cells[1];
		assertSame(cell.mechanisms[1], p.ground);
		short top = p.bottom;
		frames(3);
		assertEquals(cell.mechanisms[1].top, p.bottom);
		// Three frames later his feet still sit on the lift's top, which has moved.
		assertTrue(p.bottom != top);
	}

	@Test
	public void doorOpensOnlyWithKey() throws Exception
	{
		NinjaStage w = newGame();
		NinjaPlayer p = put(585, 394);
		hold(-4, 6);
		assertEquals(604, p.right);
		// Without bit 0x80 of mode the ninja stops at 604. With the bit set he passes beyond 611,
		// and the door mechanism's kind reads 8.
		p.mode |= 0x80;
		hold(-4, 6);
		assertTrue(p.left > 611);
		assertEquals(8, ((Stage) w.rows[3].cells[4]).mechanisms[0].kind);
	}

	@Test
	public void unlockedDoorLeadsToItsLinkedDoor() throws Exception
	{
		newGame();
		NinjaPlayer p = put(70, 194);
		hold(50, 1);
		assertEquals(70, p.left);
		put(70, 194);
		// With bit 2 of mode set, key 50 at this door moves the ninja to x 670 at the same bottom
		// of 194. Without the bit he stays at 70.
		p.mode |= 1 << 2;
		hold(50, 1);
		assertEquals(670, p.left);
		assertEquals(194, p.bottom);
	}

	@Test
	public void pickupAddsShuriken() throws Exception
	{
		NinjaStage w = newGame();
		put(764, 394);
		// Key 56 at x 764 takes the item, which brings shuriken to 10 and leaves the item's kind
		// at 10.
		hold(56, 1);
		assertEquals(10, w.player.shuriken);
		assertEquals(10, ((Stage) w.rows[3].cells[5]).item.kind);
	}

	@Test
	public void soldierPatrolsShootsAndHitsTakeLife() throws Exception
	{
		NinjaStage w = newGame();
		NinjaEnemy soldier = ((Stage) w.rows[3].cells[1]).enemies[0];
		NinjaPlayer p = put(90, 394);
		short x = soldier.left;
		frames(3);
		assertTrue(soldier.left > x);
		put(240, 394);
		// Waits at most 30 frames for the first hit, so the test depends only on the soldier
		// hitting within that span.
		for (int i = 0; i < 30 && p.health == 5; i++)
			frames(1);
		assertEquals(4, p.health);
		assertEquals(6, p.pose / 10);
	}

	@Test
	public void swordFromBehindKillsSoldier() throws Exception
	{
		NinjaStage w = newGame();
		NinjaEnemy soldier = ((Stage) w.rows[3].cells[1]).enemies[0];
		// Two frames of key 53, 15 pixels left of the soldier, bring its health to 0. Two more
		// frames give it pose 24.
		put(soldier.left - 15, 394);
		hold(53, 2);
		assertEquals(0, soldier.health);
		frames(2);
		assertEquals(24, soldier.pose);
	}
}
