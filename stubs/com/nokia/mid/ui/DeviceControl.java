// Stand-in for the Nokia UI API's DeviceControl: the backlight and the vibra motor are the
// phone's hardware, so these calls do nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}
}
