/*
 * Exercises the admin pages of the deployed webapp over HTTP, with every test reaching the one
 * shared deployment through WebappServer. Pages are read as HTML text and checked for exact
 * fragments, so markup changes in the servlets show up here. The configuration test moves the live
 * download server to another port and moves it back in a finally block, so later tests still find
 * the engine on the ports WebappServer recorded.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin pages: menus, system information, threads, configuration, exports and the test GIF.
 */
class AdminTest {

	/**
	 * WebappServer.start returns at once after its first call, so each test class can call it and
	 * still share one deployment.
	 */
	@BeforeAll
	static void deploy() throws Exception {
		WebappServer.start();
	}

	@Test
	void adminPagesAnswer() throws Exception {
		String menu = WebappServer.get("/admin/mainmenu").body();
		// The last entry is a relative link that climbs out of /admin to the report page; each
		// link is matched with its closing quote and bracket, so a mere mention in page text does
		// not count.
		for (String link : new String[] { "config", "info", "threads/mss", "export", "/admin/../report" }) {
			assertTrue(menu.contains(link + "\">"), link);
		}
		String info = WebappServer.get("/admin/info").body();
		// HOME is where WebappServer seeded the data, so the page must report that same folder.
		assertTrue(info.contains("<td>mss.folder</td><td>" + WebappServer.HOME + "</td>"), info);
		assertTrue(info.contains("<td>stats.nAssassinCheckpoints</td>"));

		String mss = WebappServer.get("/admin/threads/mss").body();
		// The thread table puts the name cell and the status cell on separate lines; the port
		// shown must be the one written to mss.ini at start.
		assertTrue(mss.contains("MSS-DownloadServer</td>\n <td align=left>port=" + WebappServer.downloadPort + " OK"), mss);
		assertTrue(mss.contains("MSS-UploadServer</td>\n <td align=left>port=" + WebappServer.uploadPort + " OK"));
		assertTrue(mss.contains("MSS-ClientAssassin</td>\n <td align=left>checkpoints="));
		// The mss view lists only the engine's threads, while Jetty's pool threads, named with
		// qtp, appear under /admin/threads/all.
		assertFalse(mss.contains("qtp"));
		assertTrue(WebappServer.get("/admin/threads/all").body().contains("qtp"));

		String export = WebappServer.get("/admin/export").body();
		assertTrue(export.contains("\"exportmyspeed\">") && export.contains("\"exportusage\">"));
		String unknown = WebappServer.get("/admin/nothere").body();
		// An unknown admin path is echoed back between question marks, together with a link home.
		assertTrue(unknown.contains("?/nothere?") && unknown.contains("Go to main menu"));
	}

	@Test
	void configurationShowsSavesAndMovesTheServers() throws Exception {
		// The original ports are kept so the finally block can put the download server back where
		// other tests expect it.
		int download = WebappServer.downloadPort, upload = WebappServer.uploadPort;
		String page = WebappServer.get("/admin/config").body();
		assertTrue(page.contains("name=\"downloadport\" value=\"" + download + "\""));
		assertTrue(page.contains("OK. Listening on port " + download) && page.contains("detail files exist"));

		// freePort only finds a port that was free a moment ago; nothing holds it until the engine
		// binds it.
		int moved = WebappServer.freePort();
		try {
			String saved = WebappServer.post("/admin/config", "downloadport", "" + moved, "uploadport", "" + upload, "databasedays", "3").body();
			assertTrue(saved.contains("OK.") && !saved.contains("Exception"), saved);
			assertTrue(Files.readString(new File(WebappServer.HOME, "conf/mss.ini").toPath()).contains("mss.download.port=" + moved + "\n"));
			// Saving moves the listener: the new port starts accepting and the old one stops, each
			// within the ten seconds awaitPort polls.
			assertTrue(WebappServer.awaitPort(moved, true));
			assertTrue(WebappServer.awaitPort(download, false));
			// Posting 3 reads back as 7, while the 20 posted below reads back unchanged.
			assertTrue(WebappServer.get("/admin/config").body().contains("name=\"databasedays\" value=\"7\""));

			// A non-numeric port fails with the exception text shown HTML-escaped, yet the
			// database days from the same post still take effect and the download port stays at
			// moved.
			saved = WebappServer.post("/admin/config", "downloadport", "abc", "uploadport", "" + upload, "databasedays", "20").body();
			assertTrue(saved.contains("NumberFormatException: For input string: &#34;abc&#34;"), saved);
			page = WebappServer.get("/admin/config").body();
			assertTrue(page.contains("name=\"downloadport\" value=\"" + moved + "\"") && page.contains("name=\"databasedays\" value=\"20\""));
		} finally {
			// Restores the seeded ports and 30 days even when an assertion above failed.
			WebappServer.post("/admin/config", "downloadport", "" + download, "uploadport", "" + upload, "databasedays", "30");
			WebappServer.awaitPort(download, true);
		}
	}

	@Test
	void resultsExportSelectsByDateRangeAndFilter() throws Exception {
		// With one seeded result an hour, Jan 2 holds ids 24 to 47, 24 rows after the header from
		// 00:00 to 23:00; Jan 3 00:00 is not among them.
		String[] day = WebappServer.post("/admin/exportmyspeed", "from", "Jan 2, 2001", "to", "Jan 3, 2001", "filter", "", "type", "tsv").body().split("\n");
		assertEquals(1 + 24, day.length);
		assertTrue(day[0].startsWith("Date/Time\tIP Address"));
		assertTrue(day[1].startsWith("2001/01/02 00:00:00\t") && day[24].startsWith("2001/01/02 23:00:00\t"));

		// The spaces around the filter are allowed; only the odd ids among those 24 hours match,
		// which gives 12 rows.
		String[] odd = WebappServer.post("/admin/exportmyspeed", "from", "Jan 2, 2001", "to", "Jan 3, 2001", "filter", " host-odd ", "type", "excel").body().split("\n");
		assertEquals(1 + 12, odd.length);
		for (int i = 1; i < odd.length; i++) {
			assertTrue(odd[i].contains("\thost-odd\t"), odd[i]);
		}
	}

	@Test
	void resultsExportRejectsABadDateAndAReversedRange() throws Exception {
		String bad = WebappServer.post("/admin/exportmyspeed", "from", "not a date", "to", "", "filter", "").body();
		// The message names the field and includes the exception class.
		assertTrue(bad.contains("<b>ERRORS</b>") && bad.contains("<li>From: <font color=red>java.lang.IllegalArgumentException"), bad);
		String reversed = WebappServer.post("/admin/exportmyspeed", "from", "Jan 3, 2001", "to", "Jan 2, 2001", "filter", "").body();
		assertTrue(reversed.contains("<li>'From' date must be before 'to' date"), reversed);
	}

	@Test
	void usageExportGoesThroughStatsRecordInHeaderOrder() throws Exception {
		// Appends one well-formed usage line at the seeded January 1 timestamp and one malformed
		// line; the export must keep the first and drop the second.
		Files.writeString(new File(WebappServer.HOME, "db/usage.db").toPath(), WebappServer.JAN_1_2001 + "\t3\t4\t5000\t6000\nbroken\t1\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		String usage = WebappServer.post("/admin/exportusage", "type", "tsv").body();
		assertTrue(usage.startsWith("Date/Time\tDownloads Started\tUploads Started\tBytes Downloaded\tBytes Uploaded\n"), usage);
		// The timestamp is shown in local time, matching JAN_1_2001, which is built in the default
		// time zone.
		assertTrue(usage.contains("\n2001/01/01 00:00:00\t3\t4\t5000\t6000\n"), usage);
		assertFalse(usage.contains("broken"));
	}

	@Test
	void gifTestImageIs400By300() throws Exception {
		byte[] gif = WebappServer.getBytes("/admin/giftest");
		// GIF87a is the signature of the older GIF format version.
		assertEquals("GIF87a", new String(gif, 0, 6, "ISO-8859-1"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
		// The alpha byte is masked off; the top-right corner is white and the centre pixel, on the
		// diagonal of a 400 by 300 image, is red.
		assertEquals(0xFFFFFF, image.getRGB(399, 0) & 0xFFFFFF);
		assertEquals(0xFF0000, image.getRGB(200, 150) & 0xFFFFFF, "the red diagonal");
	}
}
