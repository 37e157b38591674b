/*
 * Owns one Nokia Sound player for the current music data, turns on the backlight, runs vibration,
 * and keeps the sound and vibration flags. The flags are stored as one byte in record 1 of the
 * "Game" record store: each setter saves at once, and loadSettings reads them at start, writing
 * the current values if the record is missing. Errors from sound, lights, vibration and storage
 * are caught and do not reach callers.
 */
package IxneFen;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class SoundManager
{		
	// Sound manager handling songs
	private Sound sound = null;
	
	// Current music and sound effects turn on/off
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	
	// Current song data
	private byte[] musicData = null; 
		
	/* Set current music data */
	public void load(byte[] musicData_)
	{
		this.musicData = musicData_;
	}
	
	/* Clear music data */
	public void reset()
	{
		musicData = null;
		System.gc();
	}
	
	/* Sound handling section */
	public void play(int mode)
	{
		try
		{
			if(soundEnabled)
			{
				if(this.sound == null)
			    	this.sound = new Sound(musicData, 1);
				this.sound.init(musicData, 1);
				this.sound.setGain(120);
				this.sound.play(mode);
			}
		}
		catch(Exception e)
		{
			// Failures are printed, not thrown.
			System.out.println(e.toString());
		}
	}

	public void stop()
	{
		if(sound != null)
			sound.stop();
	}
	
	public void setSoundOn(boolean soundEnabled_)
	{
		soundEnabled = soundEnabled_;
		saveSettings();
	}
	
	public void setVibrationOn(boolean vibrationEnabled_)
	{
		vibrationEnabled = vibrationEnabled_;
		saveSettings();
	}
	
	public boolean isSoundOn()
	{
		return (soundEnabled);
	}
	
	public boolean isVibrationOn()
	{
		return (vibrationEnabled);
	}
	
	/* Update lights method */
	public void turnOnLights() 
	{
        try 
        {
            // Sets light 0 to level 100; run() calls this every frame.
            DeviceControl.setLights(0, 100);
        } 
        catch (Exception e) 
        {
        }
    }
	
	/* Vibration method */
	public void vibrate(int howLong)
	{
		try
		{
			if(vibrationEnabled)
				DeviceControl.startVibra(100, howLong);
		}
        catch(Exception e)
        {
        }
	}
	
	/* Loading/saving settings */
	public void loadSettings()
	{
		RecordStore s = null;
		try
		{
			s = RecordStore.openRecordStore("Game", true);
			// A store without record 1 throws InvalidRecordIDException, which is handled by saving
			// the current flags as defaults.
			byte[] rec_sett = s.getRecord(1);
			// Of the first byte, bit value 4 is the sound flag and bit value 2 the vibration flag.
			soundEnabled = ((rec_sett[0] & 4) == 4);
			vibrationEnabled = ((rec_sett[0] & 2) == 2);
			s.closeRecordStore();
		}
		catch(InvalidRecordIDException e)
		{
			saveSettings();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		s = null;
	}

	public void saveSettings()
	{
		RecordStore s = null;
		try
		{
			s = RecordStore.openRecordStore("Game", true);
			byte[] rec_sett = new byte[1];
			rec_sett[0] = 0;
			// Sound on with vibration off stores 4; both on store 6.
			if(soundEnabled) rec_sett[0] += 4;
			if(vibrationEnabled) rec_sett[0] += 2;
			
			// A next ID above 1 means a record was already added, so record 1 is overwritten; in a
			// fresh store addRecord creates it as ID 1.
			if(s.getNextRecordID() > 1)
				s.setRecord(1, rec_sett, 0, rec_sett.length);
			else
				s.addRecord(rec_sett, 0, rec_sett.length);
			s.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		s = null;
	}
}
