package GameApplication.NinjaMission;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import IxneFen.SoundManager;

/* The saved bytes of the game and of the settings */
public class SaveTest
{
	@Test
	public void playerBytesRoundTrip()
	{
		NinjaPlayer p = new NinjaPlayer((short) 0, (short) 0, (byte) 80, null, null);
		p.health = 3;
		p.shuriken = 30;
		p.grenades = 15;
		p.weapon = 4;
		p.lives = 2;
		p.world = 6;
		p.flags[1] = p.flags[3] = true;
		p.items[4] = p.items[7] = true;
		byte[] data = p.serialize();
		assertArrayEquals(new byte[] {(byte) (30 << 3 | 3), 0x4A, 6 << 3 | 2, (byte) 0x9F}, data);
		NinjaPlayer q = new NinjaPlayer((short) 0, (short) 0, (byte) 80, null, null);
		q.deserialize(data);
		assertEquals(3, q.health);
		assertEquals(30, q.shuriken);
		assertEquals(15, q.grenades);
		assertEquals(4, q.weapon);
		assertEquals(2, q.lives);
		assertEquals(6, q.world);
		assertTrue(q.flags[1] && q.flags[3] && !q.flags[0]);
		assertTrue(q.items[4] && q.items[7] && !q.items[5]);
	}

	@Test
	public void settingsBitsFourSoundTwoVibration() throws Exception
	{
		Phone.start();
		SoundManager sm = new SoundManager();
		sm.setSoundOn(true);
		sm.setVibrationOn(false);
		RecordStore rs = RecordStore.openRecordStore("Game", false);
		assertEquals(4, rs.getRecord(1)[0]);
		rs.setRecord(1, new byte[] {2}, 0, 1);
		rs.closeRecordStore();
		sm.loadSettings();
		assertFalse(sm.isSoundOn());
		assertTrue(sm.isVibrationOn());
		sm.setSoundOn(true);
	}
}
