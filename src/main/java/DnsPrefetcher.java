/*
 * Looks up an address on its own daemon thread so the caller never waits. When the lookup ends, it
 * adds one to a prefetch count and adds the elapsed time to a total, both static fields of stats.
 */
import loader.ClassFinder;

import java.net.InetAddress;

public class DnsPrefetcher implements Runnable, Reportable {

	private String address;
	private static Class statsClass;

	private DnsPrefetcher(String ip) {
		this.address = ip;
		NamedThread thread = new NamedThread(this, "MSS-DnsPrefetch");
		thread.setDaemon(true);
		thread.start();
	}

	public String status() {
		return "ip=" + address;
	}

	public static void prefetch(String ip) {
		new DnsPrefetcher(ip);
	}
	
	private static Class loadStatsClass(String className) {
		try {
			return ClassFinder.forName(className);
		} catch (ClassNotFoundException ohno) {
			throw new NoClassDefFoundError(ohno.getMessage());
		}
	}

	public void run() {		
		long start = ServerUtils.monotonicMillis();
		try {
			// getHostName forces the reverse lookup. A failure is ignored, and its time is still
			// counted.
			InetAddress.getByName(this.address).getHostName();
		} catch (Exception ignored) {
		}
		long stop = ServerUtils.monotonicMillis();		
			
		// The Class for "stats" is loaded once, cached in a static field, and locked so that
		// concurrent prefetch threads update both counters together.
		Class c = statsClass != null ? statsClass
			: (statsClass = loadStatsClass("stats"));
		synchronized (c) {
			stats.nDnsPrefetches++;
			stats.lDnsPrefetchMillis += (stop - start);
		}
	}
}
