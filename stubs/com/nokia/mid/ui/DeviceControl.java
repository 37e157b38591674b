// Stand-in for the Nokia device API (com.nokia.mid.ui), which no registry serves: a device is not
// rebuilt, so lights and vibration do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}

	public static void startVibra(int frequency, long duration)
	{
	}
}
