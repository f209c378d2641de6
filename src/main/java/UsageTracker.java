/*
 * Counts downloads, uploads and their bytes in five-minute buckets aligned to the epoch. When an
 * event falls in a new bucket, the previous bucket's totals are appended to usage.db as a
 * tab-separated line and the counters restart. The add methods are synchronized and call
 * rollPeriodIfNeeded while holding the lock. dumpUsage reads the file back as StatsRecord lines.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

/**
 * 
 * Knows how to store and retrieve time buckets of activity
 * 
 */
public class UsageTracker {

	private static File dataDir = FileUtil.subDir("db");
	private File usageFile = new File(dataDir, "usage.db");
	private long periodStart;
	private int downloadCount;
	private int uploadCount;
	private long downloadBytes;
	private long uploadBytes;

	public synchronized void addUploadBytes(long bytes) {
		rollPeriodIfNeeded();
		uploadBytes += bytes;
	}

	private void rollPeriodIfNeeded() {
		long now = currentPeriodStart();
		if (now != periodStart) {
			// The first bucket after creation has periodStart 0 and is not written. A bucket is
			// written only when a later event arrives, so the bucket in progress is not yet in the
			// file.
			if (periodStart != 0 && Engine.isRunning()) {
				final char SEP = 9;
				String line = "" + periodStart + SEP + downloadCount + SEP
						+ uploadCount + SEP + downloadBytes + SEP
						+ uploadBytes + "\n";
				FileUtil.appendText(usageFile, line);
			}
			periodStart = now;
			downloadCount = 0;
			uploadCount = 0;
			downloadBytes = 0;
			uploadBytes = 0;
		}
	}

	public synchronized void addUpload() {
		rollPeriodIfNeeded();
		++uploadCount;
	}

	public synchronized void addDownloadBytes(long bytes) {
		rollPeriodIfNeeded();
		downloadBytes += bytes;
	}

	public synchronized void addDownload() {
		rollPeriodIfNeeded();
		++downloadCount;
	}

	public void dumpUsage(PrintWriter out) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(usageFile)));
			out.println(StatsRecord.getHeader());
			String str;
			// Lines that StatsRecord.parse rejects with null are skipped. Reading stops early once
			// the engine is no longer running.
			while ((str = in.readLine()) != null && Engine.isRunning()) {
				StatsRecord r = StatsRecord.parse(str);
				if (r != null) {
					out.println(r.toLine());
				}
			}
		} catch (Exception e) {
			out.println("");
			out.println("");
			out.println("" + e);
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		if (!Engine.isRunning()) {
			out.println("Aborting (engine shutting down)...");
		}
	}

	private long currentPeriodStart() {
		final long PERIOD_DURATION = 5 * 60 * 1000;
		long now = System.currentTimeMillis();
		// Rounds down to a multiple of 300000 ms. For example, now = 1000123 gives 900000.
		return now - (now % PERIOD_DURATION);
	}
}
