/*
 * Stand-in for the usage-tracking server that VservAgent reports to, which these machines cannot
 * reach. A desktop program: java stubs/TrackingServer.java PORT. It listens on 127.0.0.1 as the
 * HTTP proxy of the emulator's JVM (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), prints
 * the full URL of each request and answers 200 with an analytic id: a new one when the uId it got
 * is empty, else that uId.
 */
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class TrackingServer {

	public static void main(String[] args) throws Exception {
		final Pattern uId = Pattern.compile("[?&]uId=([^&]*)");
		final Random ids = new Random();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			System.out.println(url);
			Matcher given = uId.matcher(url);
			String id = given.find() ? given.group(1) : "";
			if (id.isEmpty())
				id = String.valueOf(1 + ids.nextInt(Integer.MAX_VALUE - 1));
			exchange.getResponseHeaders().add("X-VSER-ANALYTIC-ID", id);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("tracking stand-in on 127.0.0.1:" + args[0]);
	}
}
