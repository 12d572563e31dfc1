package com.drareto.prayers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts PrayerMidlet in MicroEmulator's headless host on the test's class loader, as a phone
 * would start it, and lets the tests wait on what it does.
 */
public final class MidletHost {

	public static final String STORE = "1234_Prayers";

	/** The full URLs of the tracking requests that reached the peer, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	/**
	 * A tracking peer on 127.0.0.1: the JVM's proxy setting sends the app's requests to it, so
	 * the URL in VservAgent stays as written. It records each request, then answer replies.
	 */
	public static void trackingPeer(final HttpHandler answer) throws IOException {
		// Port 0 takes any free port; the port actually bound is read back below for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			answer.handle(exchange);
			// The exchange is closed here after answer, so a handler that only sends headers still
			// completes the response.
			exchange.close();
		});
		server.start();
		// The proxy is a JVM-wide system property, so every later HTTP connection in this JVM is
		// routed to this peer.
		proxyTo(server.getAddress().getPort());
	}

	public static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public static void start(String... hostArgs) {
		List<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
		// The system class loader puts the MIDlet on the tests' loader, so tests read the same
		// static fields the app writes.
		args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
				PrayerMidlet.class.getName()));
		Headless.main(args.toArray(new String[0]));
	}

	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof PrayerMidlet;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s; Assert.fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
