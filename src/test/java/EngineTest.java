/*
 * Exercises the engine through its raw TCP ports and the pages that report on it, sharing one
 * deployment through WebappServer. The download and upload tests speak the byte-level protocol
 * directly over sockets, then read counters from /admin/info to see the effect. Several checks
 * poll instead of asserting at once, because the servers, the detail cleanup and the idle watcher
 * act on their own threads.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine that the webapp starts: its TCP servers, the idle watcher and the client settings.
 */
class EngineTest {

	@BeforeAll
	static void deploy() throws Exception {
		WebappServer.start();
	}

	@Test
	void startsWithTheWebappAndStopsWithIt() throws Exception {
		assertEquals("OK\n", WebappServer.get("/status").body());
		assertTrue(WebappServer.accepts(WebappServer.downloadPort));
		assertTrue(WebappServer.accepts(WebappServer.uploadPort));
		// Stopping only the webapp context, not Jetty, must close both engine ports; the finally
		// restarts it so other tests keep working even if a wait fails.
		WebappServer.webapp.stop();
		try {
			assertTrue(WebappServer.awaitPort(WebappServer.downloadPort, false));
			assertTrue(WebappServer.awaitPort(WebappServer.uploadPort, false));
		} finally {
			WebappServer.webapp.start();
		}
		assertTrue(WebappServer.awaitPort(WebappServer.downloadPort, true));
		assertTrue(WebappServer.awaitPort(WebappServer.uploadPort, true));
	}

	@Test
	void settingsGiveTheBoundPortsAndStartTheDetailCleanup() throws Exception {
		// Detail file 5 was dated 400 days back at seeding, past the 30 days in mss.ini, while
		// file 6 is new.
		File old = new File(WebappServer.HOME, "detail/5");
		File recent = new File(WebappServer.HOME, "detail/6");
		assertTrue(old.exists());

		String js = WebappServer.get("/mss/js").body();
		// The script settings come in this order; mss_testcount follows with a value not fixed
		// here.
		assertTrue(js.startsWith("var mss_download_port=" + WebappServer.downloadPort + ";\nvar mss_upload_port="
				+ WebappServer.uploadPort + ";\nvar mss_xfer=104857600;\nvar mss_version=\"5.2c\";\nvar mss_testcount="), js);
		String plain = WebappServer.get("/mss").body();
		// The plain form gives the same settings as name=value lines, and the test count must have
		// at least three digits.
		assertTrue(plain.matches("mss.download.port=" + WebappServer.downloadPort + "\nmss.upload.port=" + WebappServer.uploadPort
				+ "\nmss.xfer=104857600\nmss.version=5.2c\nmss.testcount=\\d{3,}\n"), plain);

		// Cleanup runs in the background, so this waits up to five seconds for the old file to go.
		for (int i = 0; i < 50 && old.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(old.exists(), "a detail file older than mss.database.days is removed");
		assertTrue(recent.exists());

		// requests at the same time each get their own answer
		ExecutorService pool = Executors.newFixedThreadPool(64);
		try {
			List<Future<String>> answers = new ArrayList<>();
			// 5000 requests over 64 threads alternate the two paths; each answer is tagged with
			// the path it asked for, so a reply crossed between requests fails the check.
			for (int i = 0; i < 5000; i++) {
				String path = i % 2 == 0 ? "/mss/js" : "/mss";
				answers.add(pool.submit(() -> path + " " + WebappServer.get(path).body()));
			}
			for (Future<String> answer : answers) {
				String a = answer.get();
				assertTrue(a.startsWith("/mss/js var mss_download_port=") || a.startsWith("/mss mss.download.port="), a);
			}
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void downloadSendsTheClientAddressThenData() throws Exception {
		long clients = WebappServer.info("stats.nDownloadClients");
		long bytes = WebappServer.info("stats.lDownloadBytes");
		try (Socket s = new Socket("127.0.0.1", WebappServer.downloadPort)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The first byte is the address length, 4 for IPv4, followed by the client's address
			// as the server sees it.
			assertEquals(4, in.readUnsignedByte());
			byte[] address = new byte[4];
			in.readFully(address);
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, address);
			// Reads one MiB of data before closing; the client count and byte total must then
			// reflect it.
			in.readFully(new byte[1 << 20]);
		}
		// The counters change after the connection ends, so this polls for up to ten seconds.
		assertEquals(clients + 1, WebappServer.awaitInfoAbove("stats.nDownloadClients", clients, 10));
		assertTrue(WebappServer.info("stats.lDownloadBytes") >= bytes + (1 << 20));
	}

	@Test
	void uploadReportsMillisAndBytesAfterTheWarmUp() throws Exception {
		final int chunks = 40;
		byte[] reply;
		try (Socket s = new Socket("127.0.0.1", WebappServer.uploadPort)) {
			OutputStream out = s.getOutputStream();
			// Forty 64 KiB chunks with 50 ms gaps spread the upload over about two seconds, long
			// enough for several timed readings.
			for (int i = 0; i < chunks; i++) {
				out.write(new byte[65536]);
				Thread.sleep(50);
			}
			// Half-closing ends the upload; the server then answers with its readings and closes,
			// which readAllBytes waits for.
			s.shutdownOutput();
			s.setSoTimeout(15000);
			reply = s.getInputStream().readAllBytes();
		}
		// The reply is read as big-endian int pairs, elapsed millis then bytes received, 8 bytes
		// per pair.
		assertTrue(reply.length >= 8 && reply.length % 8 == 0, "pairs of ints: " + reply.length);
		ByteBuffer pairs = ByteBuffer.wrap(reply);
		int lastMillis = -1, lastBytes = 0;
		while (pairs.hasRemaining()) {
			int millis = pairs.getInt(), bytes = pairs.getInt();
			// Both values rise strictly from pair to pair, and bytes stay below the 2,621,440
			// sent.
			assertTrue(millis > lastMillis && millis < 60000, "millis " + millis);
			// the warm-up's bytes are never reported
			assertTrue(bytes > lastBytes && bytes < chunks * 65536, "bytes " + bytes);
			lastMillis = millis;
			lastBytes = bytes;
		}
	}

	@Test
	void watcherClosesADownloadThatStopsReading() throws Exception {
		long killed = WebappServer.info("stats.nAssassinClientsKilled");
		try (Socket s = new Socket()) {
			// A small receive buffer set before connecting lets the stalled socket fill quickly,
			// so the server's writes back up.
			s.setReceiveBufferSize(4096);
			s.connect(new InetSocketAddress("127.0.0.1", WebappServer.downloadPort));
			InputStream in = s.getInputStream();
			// Reads only the length byte and the four address bytes, then stops reading so the
			// download stalls.
			in.readNBytes(5);
			// The idle watcher is given up to 90 seconds to notice and close the client.
			assertEquals(killed + 1, WebappServer.awaitInfoAbove("stats.nAssassinClientsKilled", killed, 90));
			s.setSoTimeout(10000);
			try {
				// Drains what was buffered until end of stream or a reset; a read that times out
				// after 10 s throws out of the test instead of hanging.
				while (in.read(new byte[65536]) >= 0) {
				}
			} catch (SocketException reset) {
				// closed by the server
			}
		}
	}
}
