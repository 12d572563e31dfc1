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
		// VSERV_BCI_orgApp_Start_000 sets display, so it is left null until the first start
		if (midlet.display == null)
			midlet.VSERV_BCI_orgApp_Start_000();
		midlet.VSERV_BCI_orgApp_Start_001();
	}
}
