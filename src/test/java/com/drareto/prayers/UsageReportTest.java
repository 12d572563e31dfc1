/*
 * Checks the start and end usage reports of a first run against a local tracking peer. The setup
 * sets the microedition properties that the start report carries percent-encoded, installs a peer
 * that redirects the first request and answers later ones with an id header, and then starts the
 * MIDlet. Tests run in name order. s1 checks the start report, its redirect, and that records 1
 * and 2 of the store hold the answered id and "0". s2 exits from the waiting screen and checks
 * that the end report carries that id and the session length saved in record 2.
 */
package com.drareto.prayers;

import static com.drareto.prayers.MidletHost.requests;
import static com.drareto.prayers.MidletHost.running;
import static com.drareto.prayers.MidletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SplashCanvas;

/**
 * The start and end reports of a first run: the host starts the MIDlet once per JVM, so the end
 * report goes on from the start report's state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsageReportTest {

	private static final String TRACK = "http://www.vserv.mobi/market/analytic/track.php";
	private static final String MOVED = "http://www.vserv.mobi/market/analytic/moved.php";

	@BeforeClass
	public static void start() throws Exception {
		// These four values come back in the start report's ua, lc and smsc parameters,
		// percent-encoded, so "MIDP-2.0" appears there as "MIDP%2D2.0".
		System.setProperty("microedition.profiles", "MIDP-2.0");
		System.setProperty("microedition.configuration", "CLDC-1.1");
		System.setProperty("microedition.locale", "en-US");
		System.setProperty("wireless.messaging.sms.smsc", "sms:+919800000000");
		// the first request is moved elsewhere, and the answer there brings the id
		MidletHost.trackingPeer(exchange -> {
			// The peer adds each URL to requests before calling this handler, so size 1 means the
			// start report itself; the follow-up to MOVED sees size 2 and gets the id header.
			if (requests.size() == 1) {
				exchange.getResponseHeaders().add("location", MOVED);
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.getResponseHeaders().add("X-VSER-ANALYTIC-ID", "4711");
				exchange.sendResponseHeaders(200, -1);
			}
		});
		MidletHost.start();
	}

	/**
	 * Record ids start at 1. The store is opened without create, so this throws until the MIDlet
	 * has made it, and s1's poll counts that as not yet.
	 */
	private static String record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore(MidletHost.STORE, false);
		try {
			return new String(store.getRecord(id));
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void s1FirstStartIsReportedAndTheAnsweredIdStored() throws Exception {
		// Both the start report and the request that follows its redirect must reach the peer.
		waitFor("the redirected start report", () -> requests.size() >= 2);
		// uId is empty on a first run, since the store holds no id yet.
		assertEquals(TRACK + "?propId=1234"
				+ "&ua=MicroEmulator%2D2.0%20Profile%2FMIDP%2D2.0%20Configuration%2FCLDC%2D1.1"
				+ "&lc=en%2DUS&smsc=sms%3A+919800000000&mn=Prayers&mv=Drareto&vr=0.0.8&uId=", requests.get(0));
		assertEquals(MOVED, requests.get(1));
		// The answered id is saved after the exchange ends, apart from the test thread, so it is
		// polled rather than read once.
		waitFor("the id in record 1", () -> {
			try {
				return record(1).equals("4711");
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("0", record(2));
	}

	@Test
	public void s2ExitFromWaitingScreenSavesSessionAndReportsTheEnd() throws Exception {
		waitFor("the waiting stage", () -> SplashCanvas.stage == 2);
		// -7 is the key code that ScreensTest names RIGHT_SOFT, which exits the app.
		PrayerMidlet.mainCanvas.keyPressed(-7);
		waitFor("the exit", () -> !running());
		waitFor("the end report", () -> requests.size() >= 3);
		// Unlike the start report, the end report carries only propId, the stored id and st; group
		// 1 captures st's digits.
		Matcher end = Pattern.compile(Pattern.quote(TRACK + "?propId=1234&uId=4711&st=") + "(\\d+)").matcher(requests.get(2));
		assertTrue(requests.get(2), end.matches());
		// The session length that was reported must be the one saved in record 2.
		assertEquals(end.group(1), record(2));
		// the start report's deferred save falls due 30 s after it, and must not overwrite this one
		Thread.sleep(30000);
		assertEquals(end.group(1), record(2));
	}
}
