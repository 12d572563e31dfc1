/*
 * Stand-in for the ad wrapper that the ad network puts around the MIDlet. It shows no ad and
 * hands on to the MIDlet: the first showAtStart to VSERV_BCI_orgApp_Start_000 then
 * VSERV_BCI_orgApp_Start_001, a later one (a resume) to VSERV_BCI_orgApp_Start_001 only.
 */
package com.drareto.prayers;

public class VSERV_BCI_CLASS_000 {
	private PrayerMidlet midlet;

	public VSERV_BCI_CLASS_000(PrayerMidlet mid) {
		midlet = mid;
	}

	public void showAtStart() {
		// display stays null until VSERV_BCI_orgApp_Start_000 has run once
		if (midlet.display == null)
			midlet.VSERV_BCI_orgApp_Start_000();
		midlet.VSERV_BCI_orgApp_Start_001();
	}
}
