// Stand-in for the phone maker's DeviceControl (no registry serves that API): the backlight and
// the vibrator are the phone's hardware, so these calls do nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int frequency, long duration) {
	}
}
