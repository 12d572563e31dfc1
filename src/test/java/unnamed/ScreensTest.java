/*
 * Drives one run of SplashCanvas through key presses and display changes, and the tests go in name
 * order. The setup points the proxy at a port with no listener, starts the MIDlet, keeps
 * mainCanvas, and opens the private static field frame for reading. The stage values the tests
 * check are 1 at start, 2 on the waiting screen and 3 during the animation with music. The helpers
 * poll the frame count and the player's state. All tests share the canvas and the MIDlet's state,
 * so a test run alone does not start where it expects.
 */
package unnamed;

import static com.drareto.prayers.MidletHost.running;
import static com.drareto.prayers.MidletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.drareto.prayers.MidletHost;
import com.drareto.prayers.PrayerMidlet;

/**
 * The screens of one run of the app, in the order a user meets them: the host starts the MIDlet
 * once per JVM, so each test goes on from where the one before left it. The tracking server
 * refuses every connection here, and the app runs on regardless.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

	/**
	 * Key codes passed straight to keyPressed; FIRE starts the animation, LEFT_SOFT goes back to
	 * waiting and RIGHT_SOFT exits.
	 */
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Taken once after start; s3 checks that the MIDlet keeps this same instance across a pause
	 * and resume.
	 */
	private static SplashCanvas canvas;

	private static Field frame;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port. Closing it at once leaves a port with no listener, so each
		// tracking connection made through the proxy is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		MidletHost.proxyTo(closed.getLocalPort());
		MidletHost.start();
		canvas = PrayerMidlet.mainCanvas;
		// frame is private in SplashCanvas, so setAccessible must come before getInt.
		frame = SplashCanvas.class.getDeclaredField("frame");
		frame.setAccessible(true);
	}

	private static boolean atTheAnimationsEnd() {
		try {
			// getInt(null) reads the field as a static; 18 is the count s6 and s7 treat as the
			// animation's end.
			return frame.getInt(null) >= 18;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * musicTask is null after a hide, and player can be null before the task has made it, so both
	 * are checked first.
	 */
	private static boolean playing() {
		SplashCanvas.MusicTask task = canvas.musicTask;
		// the media time moves only while a sound device plays the tune
		return task != null && task.player != null && task.player.getState() == Player.STARTED
				&& task.player.getMediaTime() > 0;
	}

	@Test
	public void s1StartShowsSplashThenWaitingScreen() throws Exception {
		// start can return before the canvas is current, so this waits for it.
		waitFor("the canvas shown", () -> SplashCanvas.midlet.display.getCurrent() == canvas);
		assertEquals(1, SplashCanvas.stage);
		waitFor("the waiting stage", () -> SplashCanvas.stage == 2);
		assertTrue(running());
	}

	@Test
	public void s2OtherKeyOnWaitingScreenDoesNothing() {
		// KEY_NUM1 is not handled on the waiting screen, so no stage change and no music task.
		canvas.keyPressed(Canvas.KEY_NUM1);
		assertEquals(2, SplashCanvas.stage);
		assertNull(canvas.musicTask);
	}

	@Test
	public void s3PauseAndResumeKeepTheScreen() throws Exception {
		// Calls the lifecycle through the host's access, as the platform would on a pause and
		// resume.
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		host.startApp();
		assertSame(canvas, PrayerMidlet.mainCanvas);
		assertSame(canvas, SplashCanvas.midlet.display.getCurrent());
		assertEquals(2, SplashCanvas.stage);
	}

	@Test
	public void s4FireStartsAnimationWithMusic() throws Exception {
		// The stage changes inside keyPressed, but the music starts later, so only the music is
		// polled.
		canvas.keyPressed(FIRE);
		assertEquals(3, SplashCanvas.stage);
		waitFor("the music", ScreensTest::playing);
	}

	@Test
	public void s5HideAndShowReleaseAndRestartMusic() throws Exception {
		// The old player is kept so the test can check that it was closed, not just dropped.
		Player first = canvas.musicTask.player;
		SplashCanvas.midlet.display.setCurrent(new Form("other"));
		waitFor("the music released", () -> canvas.musicTask == null);
		assertEquals(Player.CLOSED, first.getState());
		SplashCanvas.midlet.display.setCurrent(canvas);
		waitFor("the music again", ScreensTest::playing);
	}

	@Test
	public void s6LeftSoftReturnsToWaitingOnlyAtTheAnimationsEnd() throws Exception {
		// Before the animation's end, left soft is ignored and the stage stays 3.
		canvas.keyPressed(LEFT_SOFT);
		assertEquals(3, SplashCanvas.stage);
		Player player = canvas.musicTask.player;

		// The key is pressed again on each poll, so the first press after the animation's end
		// returns to waiting, within waitFor's 20 s limit.
		waitFor("the return to waiting", () -> {
			canvas.keyPressed(LEFT_SOFT);
			return SplashCanvas.stage == 2;
		});
		assertEquals(Player.CLOSED, player.getState());
		assertNull(canvas.musicTask);
		assertNull(canvas.animImage);
		// Returning to waiting drops the animation image but keeps ravanImage.
		assertNotNull(canvas.ravanImage);
	}

	@Test
	public void s7LeftSoftAtTheEndReturnsEvenBeforeTheMusicIsBackAfterAShow() throws Exception {
		canvas.keyPressed(LEFT_SOFT);
		assertEquals(3, SplashCanvas.stage);
		waitFor("the music", ScreensTest::playing);
		waitFor("the animation's end", ScreensTest::atTheAnimationsEnd);

		// Hiding at the animation's end releases the player, so the key below arrives while
		// musicTask is still null.
		SplashCanvas.midlet.display.setCurrent(new Form("other"));
		waitFor("the music released", () -> canvas.musicTask == null);
		SplashCanvas.midlet.display.setCurrent(canvas);
		// the host delivers the key right after showNotify, before the new player exists
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(LEFT_SOFT);
		waitFor("the return to waiting", () -> SplashCanvas.stage == 2);
		assertNull(canvas.musicTask);
	}

	@Test
	public void s8RightSoftStopsMusicAndExits() throws Exception {
		// From the waiting screen, FIRE starts a new animation, and music must play before the
		// exit is tested.
		canvas.keyPressed(FIRE);
		waitFor("the music", ScreensTest::playing);

		canvas.keyPressed(RIGHT_SOFT);
		// musicTask is cleared inside keyPressed, before the exit, which happens later.
		assertNull(canvas.musicTask);
		waitFor("the exit", () -> !running());
	}
}
