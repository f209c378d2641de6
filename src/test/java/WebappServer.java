/*
 * Runs the webapp under test in an embedded Jetty and gives the tests small HTTP and socket
 * helpers. start writes mss.ini with two free ports and the seed data, deploys web.xml, then waits
 * until the engine listens on both ports; the ports and context it records are what the test
 * classes read. get, post and info go to the Jetty port found at start, while accepts and
 * awaitPort probe the engine ports directly.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Deploys the project's web.xml in an embedded Jetty on 127.0.0.1, once per test run. Before the
 * engine starts, the data folder under Surefire's user.home gets an mss.ini with free ports, 200
 * results from January 2001 (one an hour, ids 1 to 200) and two detail files.
 */
class WebappServer {
	/**
	 * The admin info page reports this same path as mss.folder.
	 */
	static final File HOME = new File(System.getProperty("user.home"), "vwmss");
	/**
	 * Midnight of January 1, 2001 in the default time zone; result i is stamped i hours later, so
	 * ids 1 to 200 run from 01:00 on Jan 1 to 08:00 on Jan 9.
	 */
	static final long JAN_1_2001 = new GregorianCalendar(2001, 0, 1).getTimeInMillis();
	static final int SEEDED = 200;
	/**
	 * Set by start and read by the tests; AdminTest moves the download server and then restores
	 * it.
	 */
	static int downloadPort, uploadPort;
	static WebAppContext webapp;
	private static String base;
	private static final HttpClient http = HttpClient.newHttpClient();

	/**
	 * The null check under synchronized means repeated or concurrent calls deploy only once.
	 */
	static synchronized void start() throws Exception {
		if (webapp != null) {
			return;
		}
		// Clears data from an earlier run so counters such as db.num.records start from the seed.
		deleteTree(HOME);
		new File(HOME, "conf").mkdirs();
		new File(HOME, "db").mkdirs();
		new File(HOME, "detail").mkdirs();
		downloadPort = freePort();
		uploadPort = freePort();
		Files.writeString(new File(HOME, "conf/mss.ini").toPath(), "mss.download.port=" + downloadPort
				+ "\nmss.upload.port=" + uploadPort + "\nmss.database.days=30\n");
		StringBuilder db = new StringBuilder();
		for (int i = 1; i <= SEEDED; i++) {
			// Each line holds tab-separated key=value fields; odd ids get host-odd and even ids
			// host-even, which the filter and report tests rely on.
			db.append("t=").append(JAN_1_2001 + i * 3600000L).append("\ta=10.0.0.1\td=1000000\tu=500000\tq=90\tr=20\tp=-1\th=")
					.append(i % 2 == 0 ? "host-even" : "host-odd").append("\ts=-\tI=").append(i).append('\n');
		}
		Files.writeString(new File(HOME, "db/myspeed.db").toPath(), db);
		File old = new File(HOME, "detail/5");
		Files.writeString(old.toPath(), "old trace");
		// 400 days old, well past mss.database.days=30, so the engine's cleanup removes it.
		old.setLastModified(System.currentTimeMillis() - 400L * 86400000);
		Files.writeString(new File(HOME, "detail/6").toPath(), "recent trace");

		// Port 0 lets the system choose the HTTP port, read back below into base.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase("src/main/webapp");
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Puts the compiled main classes from target/classes on the webapp's classpath.
		webapp.setExtraClasspath("target/classes");
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The engine ports can open after server.start returns, so these waits keep tests from
		// racing it.
		awaitPort(downloadPort, true);
		awaitPort(uploadPort, true);
	}

	static int freePort() throws IOException {
		// The socket closes on return, leaving the port free but not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean accepts(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Waits up to 10 s for the port to accept (or refuse) connections. */
	static boolean awaitPort(int port, boolean open) throws InterruptedException {
		// Up to 100 checks 100 ms apart; a final check decides the result even when the loop ran
		// out.
		for (int i = 0; i < 100 && accepts(port) != open; i++) {
			Thread.sleep(100);
		}
		return accepts(port) == open;
	}

	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static byte[] getBytes(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** Posts a form; the arguments are name, value pairs. */
	static HttpResponse<String> post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			// Names are sent as given and only values are URL-encoded, so a space in a value
			// becomes +.
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return http.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A value from the system information page, such as "stats.nDownloadClients". */
	static long info(String name) throws Exception {
		// The name is quoted so its dots match literally; the next cell must hold an integer,
		// possibly negative.
		Matcher m = Pattern.compile(Pattern.quote(name) + "</td><td>(-?\\d+)<").matcher(get("/admin/info").body());
		if (!m.find()) {
			throw new AssertionError(name + " not on /admin/info");
		}
		return Long.parseLong(m.group(1));
	}

	/** Polls until info(name) exceeds the floor, for up to the given seconds. */
	static long awaitInfoAbove(String name, long floor, int seconds) throws Exception {
		long value = info(name);
		// seconds * 10 rounds of 100 ms; the last value read is returned even if it never rose
		// above floor.
		for (int i = 0; i < seconds * 10 && value <= floor; i++) {
			Thread.sleep(100);
			value = info(name);
		}
		return value;
	}

	private static void deleteTree(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		// Children are deleted first, since a folder must be empty before it can be deleted.
		f.delete();
	}
}
