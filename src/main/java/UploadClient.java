import loader.ClassFinder;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;

/**
 * 
 * Body of work associated with an upload.
 * 
 */
public class UploadClient implements Runnable, Expirable, Reportable {

	private boolean running = true;
	private Socket socket;
	private long lastActivity; 
	private Object lock = new Object();
	private static Class statsClass;

	/**
	 * Runs outside the client thread. lastActivity 0 means run() has not started, so the client
	 * never times out. After 60 s without touch(), the client is marked killed and the socket
	 * closed, which ends a blocked read.
	 */
	public boolean isTimedOut() {
		if (running) {
			long millisOfInactivity = 0;

			synchronized(lock) {
				if (lastActivity != 0) {
					millisOfInactivity = ServerUtils.monotonicMillis() - lastActivity;
				}
			}

			// If inactive for 60 seconds, kill the connection
			final long INACTIVITY_MILLIS = 60 * 1000;
		
			if (millisOfInactivity > INACTIVITY_MILLIS) {
				running = false;
				try {
					socket.close();
				} catch (Exception ignored) {}
				return true;
			}
		}
		return false;
	}

	public UploadClient(Socket socket) {
		this.socket = socket;
		// Ask for a 64 KB receive buffer before reading; failure is ignored.
		ServerUtils.ensureReceiveBuffer(socket, 65536);
		NamedThread thread = new NamedThread(this, "MSS-UploadClient");
		thread.setDaemon(true);
		thread.start();
	}

	public String status() {
		String ip = socket.getInetAddress().getHostAddress();
		return "ip=" + ip;
	}
	
	private static Class loadStatsClass(String className) {
		try {
			return ClassFinder.forName(className);
		} catch (ClassNotFoundException ohno) {
			throw new NoClassDefFoundError(ohno.getMessage());
		}
	}

	public void run() {
		// Stamped before registering, so the recorded time covers warm-up too.
		long start = touch();

		long bytesUploaded = 0;
		try {
			ClientAssassin.register(this);
			Engine.usage.addUpload();
			
			// Process chunk at a time.
			final int CHUNK = 65536;
			// One buffer reused for every read.
			byte[] buffer = new byte[CHUNK];
			
			// drop the connection if client goes dark for 10 consecutive sec.
			final int DISTRESS_TIMEOUT = 10 * 1000;
			
			// Report progress to the client about once a second
			final long REPORT_INTERVAL = 1000;
			
			// stop reading from a client after one minute
			final long UPLOAD_DURATION = 60 * 1000;
			
			// ... or after 100 MB from that client
			final long CLIENT_UPLOAD_BYTES = 100 * 1024 * 1024;
			
			// Warm-up phase: at most half a second or 1 MB, without reports
			final long WARMUP_MILLIS = 500;
			// Decimal million, not 1 MiB.
			final int WARMUP_BYTES = 1 * 1000 * 1000;
			
			// A read that blocks for 10 seconds ends the upload.
			socket.setSoTimeout(DISTRESS_TIMEOUT);
			
			InputStream in = socket.getInputStream();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			long t0 = touch();
			long bytesRead = 0;
			
			// Warm-up: read without reporting to the client
			int nRead;
			// Ends after 500 ms, 1,000,000 bytes, or end of stream. These bytes count toward the
			// client total but are never reported.
			while (touch() - t0 < WARMUP_MILLIS && bytesRead < WARMUP_BYTES && (nRead = in.read(buffer)) > 0) {
				bytesRead += nRead;
				bytesUploaded += nRead;
				Engine.usage.addUploadBytes(nRead);
			}
	
			// After burst-read phase, accept upload + report stats periodically
			t0 = touch();
			long chunkBeginWallClock = t0;
			long bytesReadTotal = 0;
			long reportTimeWallClock = chunkBeginWallClock + REPORT_INTERVAL;
			int bytesReadSinceLastReport = 0;
			// Ends after 60 s, 104,857,600 bytes including warm-up, or end of stream. A read
			// blocked for 10 s throws and is caught below.
			while (touch() - t0 < UPLOAD_DURATION && bytesUploaded < CLIENT_UPLOAD_BYTES && (nRead = in.read(buffer)) > 0) {
				bytesReadTotal += nRead;
				bytesUploaded += nRead;
				bytesReadSinceLastReport += nRead;
				Engine.usage.addUploadBytes(nRead);
				// Reports only once buffered input is drained, then only if a second has passed or
				// 1,000,000 bytes arrived since the last report.
				if (in.available() == 0) {
					long now = touch();
					int elapsedMillis = (int) (now - chunkBeginWallClock);
					if (now >= reportTimeWallClock || bytesReadSinceLastReport	>= (1000 * 1000)) {
						reportTimeWallClock = now + REPORT_INTERVAL;
						bytesReadSinceLastReport = 0;
						// Two big-endian ints: ms and bytes since the main phase began, warm-up
						// excluded. The byte count stays under 104,857,600, so the int cast cannot
						// overflow.
						out.writeInt(elapsedMillis);
						out.writeInt((int) bytesReadTotal);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Runs after any exception, so the client is always unregistered and closed.
			ClientAssassin.unregister(this);
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}

		/**
		 * Update global counters
		 */
		long stop = touch();
		// running is false only when isTimedOut() killed the connection; such uploads stay out of
		// the stats.
		if (running) { // don't count if we killed the connection...
			Class c = statsClass != null ? statsClass
				: (statsClass = loadStatsClass("stats"));
	
			synchronized (c) {
				stats.nUploadClients++;
				stats.lUploadBytes += bytesUploaded;
				stats.lUploadMillis += (stop - start);
			}
		}
	}
	
	/**
	 * Every loop test calls this, so each read also refreshes the inactivity timer.
	 */
	private long touch() {
		synchronized (lock) {
			return lastActivity = ServerUtils.monotonicMillis();
		}
	}
}
