// Stand-in for the Nokia device API (com.nokia.mid.sound), which no registry serves: a device is not
// rebuilt, so the ringtone data is taken and nothing is heard.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void init(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
