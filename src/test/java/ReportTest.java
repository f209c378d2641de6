/*
 * Exercises result submission through POST /report and the report views that read stored results
 * back. Submission answers with an id at once but the record is written later, so the tests poll
 * the TSV view or compare counters from /admin/info. The listing tests rely on the 200 results
 * WebappServer seeded, and the detail lookups on its detail file 6.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Result submission and the results report.
 */
class ReportTest {

	@BeforeAll
	static void deploy() throws Exception {
		WebappServer.start();
	}

	@Test
	void submissionStoresTheRecordAndItsDetail() throws Exception {
		// 130 KB of trace, so the 128 KB cut can be seen.
		String trace = "x".repeat(130 * 1024);
		String reply = WebappServer.post("/report", "d", "1000000", "u", "500000", "q", "95", "rtt", "20", "i", trace).body();
		Matcher m = Pattern.compile("OK\nmssid=(\\d+)\n").matcher(reply);
		assertTrue(m.matches(), reply);
		String id = m.group(1);

		String detail = WebappServer.get("/report?id=" + id).body();
		// The kept trace is followed by ... and a dashed separator before the client's HTTP
		// headers.
		assertTrue(detail.startsWith("x".repeat(128 * 1024) + "...-----"), "the trace is cut at 128 KB");
		assertTrue(detail.contains("CLIENT HTTP HEADERS 127.0.0.1"));

		// the record is appended by a background thread after a host name lookup
		String tsv = "";
		// Polls up to ten seconds for the record's detail link to appear at the end of a TSV line.
		for (int i = 0; i < 100 && !tsv.contains("/report?id=" + id + "\n"); i++) {
			Thread.sleep(100);
			tsv = WebappServer.get("/report?format=tsv").body();
		}
		assertTrue(tsv.contains("\t127.0.0.1\t"), tsv);
		// Empty fields show as -, speeds get thousands separators, and rtt and q come out in the
		// RTT then QOS columns.
		assertTrue(tsv.contains("\t-\t1,000,000\t500,000\t-\t20\t95\thttp://127.0.0.1:"), tsv);
	}

	@Test
	void submissionWithoutDownloadUploadOrQualityStoresNothing() throws Exception {
		long sequence = WebappServer.info("db.num.records");
		long size = WebappServer.info("db.file.size");
		String[] form = { "d", "1000000", "u", "500000", "q", "95" };
		// Removes one name, value pair per round: d, then u, then q.
		for (int missing = 0; missing < form.length; missing += 2) {
			List<String> partial = new ArrayList<>(List.of(form));
			partial.subList(missing, missing + 2).clear();
			// The reply still says OK, with ??? in place of an id.
			assertEquals("OK\nmssid=???\n", WebappServer.post("/report", partial.toArray(new String[0])).body());
		}
		// Gives the background writer time to add anything, so unchanged counters mean nothing was
		// stored.
		Thread.sleep(500);
		assertEquals(sequence, WebappServer.info("db.num.records"));
		assertEquals(size, WebappServer.info("db.file.size"));
	}

	@Test
	void reportListsNewestFirstWithNavigationBetweenPages() throws Exception {
		String newest = WebappServer.get("/report").body();
		List<Integer> ids = ids(newest);
		// The newest page holds the highest ids, 200 among them; id 1 appears only on the older
		// page.
		assertTrue(ids.contains(WebappServer.SEEDED) && !ids.contains(1), ids.toString());
		assertDescending(ids);
		// Slot 0 is the newest page, so it links only to older results.
		assertTrue(newest.contains("/report?slot=1\">&lt;&lt;</a>"));
		assertFalse(newest.contains("&gt;&gt;"));

		String older = WebappServer.get("/report?slot=1").body();
		assertTrue(ids(older).contains(1));
		assertDescending(ids(older));
		assertTrue(older.contains("/report?slot=0\">&gt;&gt;</a>"));
		assertFalse(older.contains("&lt;&lt;"));
	}

	@Test
	void reportGivesTsvExcelAndDetailById() throws Exception {
		String header = "Date/Time\tIP Address\tVerified Host Name\tSID\tDownload bps\tUpload bps\tMaxPause\tRTT\tQOS\tDetail\n";
		String seeded = "\t10.0.0.1\thost-even\t-\t1,000,000\t500,000\t-\t20\t90\t" + WebappServer.SEEDED + "\n";
		HttpResponse<String> tsv = WebappServer.get("/report?format=tsv");
		assertTrue(tsv.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertTrue(tsv.body().startsWith(header) && tsv.body().contains(seeded), tsv.body());
		HttpResponse<String> xls = WebappServer.get("/report?format=xls");
		assertTrue(xls.headers().firstValue("Content-Type").get().startsWith("application/vnd.ms-excel"));
		assertTrue(xls.body().startsWith(header) && xls.body().contains(seeded));

		// Detail by id returns the stored file's text, and an unknown id is named in the reply.
		assertEquals("recent trace\n", WebappServer.get("/report?id=6").body());
		assertEquals("ID '4242' NOT FOUND\n", WebappServer.get("/report?id=4242").body());
	}

	private static List<Integer> ids(String html) {
		List<Integer> ids = new ArrayList<>();
		// Each id sits in a centred cell, optionally wrapped in a link.
		Matcher m = Pattern.compile("<td align=center>(?:<a href=\"[^\"]*\">)?(\\d+)").matcher(html);
		while (m.find()) {
			ids.add(Integer.valueOf(m.group(1)));
		}
		return ids;
	}

	private static void assertDescending(List<Integer> ids) {
		for (int i = 1; i < ids.size(); i++) {
			assertTrue(ids.get(i - 1) > ids.get(i), ids.toString());
		}
	}
}
