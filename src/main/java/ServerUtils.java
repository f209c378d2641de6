/*
 * Static helpers for servlets and sockets: number and date formatting, lenient parsing, byte/char
 * conversion, socket buffer sizing, request URL trimming and a millisecond clock. The static
 * initializer calibrates the clock, so monotonicMillis can be used as soon as the class is loaded.
 * Socket and clock calls go through reflection, and failures there are swallowed: getters return 0
 * and setters do nothing.
 */
import loader.ClassFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Various methods useful to server-side programs
 * 
 */
public class ServerUtils {

	/**
	 * Shared by nextRandomChunk and seeded from the wall clock, so each run gives a different byte
	 * sequence.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	private static final char[] BASE62_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			.toCharArray();
	
	/**
	 * Stays null when System.nanoTime cannot be found. nanoTime() then returns 0 and the clock
	 * falls back to currentTimeMillis.
	 */
	private static Method nanoTimeMethod;
	private static long nanoBaseMillis, nanoBaseValue;
	private static Class systemClass;
	
	static {
		initClock();
	}

	public static byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		// Copies whole chunks until the array is full. Each chunk has at least one byte, so the
		// loop always advances. For example, n = 100000 with 65536-byte chunks takes two chunks,
		// and only 34464 bytes of the second are used.
		for (int i = 0; i < bytes.length;) {
			byte[] chunk = nextRandomChunk();
			int m = Math.min(bytes.length - i, chunk.length);
			System.arraycopy(chunk, 0, bytes, i, m);
			i += m;
		}
		return bytes;
	}

	public static String getBaseUrl(HttpServletRequest req) {
		return stripPathInfo(req, req.getRequestURL().toString());
	}

	public static void ensureReceiveBuffer(Socket socket, int size) {
		// Only grows the buffer. Because a failed size read returns 0, any positive size then
		// leads to an attempt to set it.
		if (size > getReceiveBufferSize(socket)) {
			try {
				Class clazz = socket.getClass();
				Method setReceiveBufferSize = clazz.getMethod(
						"setReceiveBufferSize", new Class[] { int.class });
				setReceiveBufferSize.invoke(socket, new Object[] { new Integer(
						size) });
			} catch (Throwable ignored) {
				// silently fail
			}
		}
	}

	public static int getReceiveBufferSize(Socket socket) {
		try {
			Class clazz = socket.getClass();
			Method getReceiveBufferSize = clazz
					.getMethod("getReceiveBufferSize");
			return ((Integer) getReceiveBufferSize.invoke(socket)).intValue();
		} catch (Throwable ignored) {
			// silently fail
			return 0;
		}
	}

	public static String formatDate(long millis) {
		Date date = new Date(millis);
		// The Date getters use the default time zone and count years from 1900 and months from 0.
		// The output looks like 2000/01/05 09:03:07.
		int year = date.getYear() + 1900;
		int month = date.getMonth() + 1;
		int day = date.getDate();
		int hour = date.getHours();
		int minute = date.getMinutes();
		int sec = date.getSeconds();
		return year + "/" + padLeft(month, 2) + "/" + padLeft(day, 2) + " "
				+ padLeft(hour, 2) + ":" + padLeft(minute, 2) + ":"
				+ padLeft(sec, 2);
	}

	public static void sleepMillis(long millis) {
		// A zero or negative value returns at once. An interrupt is swallowed, so the sleep may
		// end early.
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (Exception ignored) {
			}
		}
	}

	private static void initClock() {
		try {
			systemClass = systemClass != null ? systemClass : 
				(systemClass = loadClass("java.lang.System"));
			// The calls between here and nanoBaseValue run while nanoBaseValue is still 0, so
			// monotonicMillis returns currentTimeMillis during them.
			nanoTimeMethod = systemClass.getMethod("nanoTime", new Class[] {});
		} catch (Throwable e) {
			// silently ignore
		}
		
		// Take the nano base right at a millisecond tick
		long millis0 = monotonicMillis();
		long millis;
	
		// Spins until the millisecond changes, so nanoBaseMillis matches the nano reading taken
		// right after it within a fraction of a millisecond.
		while ((millis = monotonicMillis()) == millis0) {
		}
		
		nanoBaseValue = nanoTime();
		nanoBaseMillis = millis;
	}

	private static byte[] nextRandomChunk() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// seen[prev][next] records which byte pairs have already been written. Each ordered pair
		// appears at most once, which caps a chunk at 65536 bytes.
		boolean[][] seen = new boolean[256][256];
		int k = 0;
		for (int i = 0; i < 3 * 64 * 1024; i++) {
			int ch = random.nextInt() & 0xff;
			// Tries the drawn byte and the six bytes after it, wrapping at 255. Each one not yet
			// written after the current last byte k is appended and becomes the new k.
			for (int j = 0; j < 7; j++) {
				int b = (ch + j) & 0xff;
				// On the first pass every flag is false, so the first candidate is always written
				// and no chunk is empty.
				if (!seen[k][b]) {
					buf.write((char) b);
					seen[k][b] = true;
					k = b;
				}
			}
		}
		return buf.toByteArray();
	}

	/**
	 * Null or malformed input gives defaultValue.
	 */
	public static int parseInt(String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	public static long parseLong(String str, long defaultValue) {
		try {
			return Long.parseLong(str);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	public static String padLeft(long n, int length) {
		return padLeft(Long.toString(n), length);
	}

	public static String padLeft(String str, int length) {
		StringBuffer buf = new StringBuffer();
		// A negative count from repeatChar gives no padding, so longer input is kept whole:
		// padLeft("123", 2) returns "123".
		buf.append(repeatChar('0', length - str.length()));
		buf.append(str);
		return buf.toString();
	}
	
	private static long nanoTime() {
		long value = 0;
		if (nanoTimeMethod != null) {
			try {
				value = ((Long) nanoTimeMethod.invoke(null)).longValue();
			} catch (Throwable e) {
				// silently ignore
			}
		}
		return value;
	}

	public static String repeatChar(char ch, int n) {
		if (n > 0) {
			char[] val = new char[n];
			for (int i = 0; i < val.length; i++) {
				val[i] = ch;
			}
			return new String(val);
		} else {
			return "";
		}
	}

	public static String bytesToString(byte[] val) {
		// Maps each byte to the char with the same low 8 bits and a zero high byte. stringToBytes
		// reverses this for chars 0 to 255.
		return new String(val, 0);
	}

	public static Object[] toArray(Vector v, Object[] array) {
		// Locking the Vector keeps size and elements consistent during the copy. The array must
		// hold at least v.size() entries, and any slots past that are left untouched.
		synchronized (v) {
			int n = v.size();
			for (int i = 0; i < n; i++) {
				array[i] = v.elementAt(i);
			}
		}
		return array;
	}

	public static Object[] toArray(Vector v, Class classMember) {
		synchronized (v) {
			// Creates an array of the given element type sized to the Vector. The lock is taken
			// again inside toArray, and Java monitors are reentrant.
			Object[] array = (Object[]) Array.newInstance(classMember, v.size());
			return toArray(v, array);
		}
	}

	private static Class loadClass(String className) {
		try {
			return ClassFinder.forName(className);
		} catch (ClassNotFoundException ohno) {
			throw new NoClassDefFoundError(ohno.getMessage());
		}
	}

	public static void ensureSendBuffer(Socket socket, int size) {
		if (size > getSendBufferSize(socket)) {
			try {
				Class clazz = socket.getClass();
				Method setSendBufferSize = clazz.getMethod("setSendBufferSize",
						new Class[] { int.class });
				setSendBufferSize.invoke(socket, new Object[] { new Integer(
						size) });
			} catch (Throwable ignored) {
				// silently fail
			}
		}
	}

	public static int getSendBufferSize(Socket socket) {
		try {
			Class clazz = socket.getClass();
			Method getSendBufferSize = clazz.getMethod("getSendBufferSize");
			return ((Integer) getSendBufferSize.invoke(socket)).intValue();
		} catch (Throwable ignored) {
			// silently fail
			return 0;
		}
	}

	public static String getClientIp(HttpServletRequest req) {
		String ip = null;
		try {
			ip = req.getRemoteAddr();
		} catch (Throwable ignored) {
			// silently fail
		}
		return ip != null ? ip : "0.0.0.0";
	}

	public static void disableCache(HttpServletResponse res) {
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Cache-Control", "no-cache");
	}

	// Thousands separators; handles negative values
	public static String formatNumber(long number) {
		StringBuffer buf = new StringBuffer();
		boolean negative = (number < 0);
		number = Math.abs(number);
		int i = 0;
		// The i == 0 test makes zero print as "0". Digits are appended least significant first,
		// with a comma before every third. For example, -1234567 builds "765,432,1-", which
		// reverses to "-1,234,567".
		for (; i == 0 || number != 0; i++) {
			if (i > 0 && i % 3 == 0) {
				buf.append(",");
			}
			// Only the first ten entries are used, and they serve as decimal digits.
			buf.append(BASE62_DIGITS[(int) (number % 10)]);
			number /= 10;
		}
		if (negative) {
			buf.append("-");
		}
		return buf.reverse().toString();
	}

	// Raw mapping in which each char becomes one byte
	public static byte[] stringToBytes(String str) {
		byte[] out = new byte[str.length()];
		// Keeps the low 8 bits of each char, one byte per char.
		str.getBytes(0, out.length, out, 0);
		return out;
	}

	// Returns -1 if the modification time is unknown (e.g. file does not exist)
	public static int daysSinceModified(File file) {
		long millis = file.lastModified();
		// lastModified returns 0 for a missing file, which is why 0 maps to -1. Whole days are
		// rounded down: a file changed 36 hours ago gives 1.
		if (millis > 0) {
			long ago = System.currentTimeMillis() - millis;
			long ms_per_day = 24 * 3600 * 1000;
			return (int) (ago / ms_per_day);
		}
		return -1;
	}

	private static String stripPathInfo(HttpServletRequest req, String url) {
		String pathInfo = getPathInfo(req);
		int i = pathInfo != null ? url.lastIndexOf(pathInfo) : -1;
		if (i > 0) {
			return url.substring(0, i);
		} else {
			return url;
		}
	}

	public static String getPathInfo(HttpServletRequest req) {
		try {
			return req.getPathInfo();
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	/**
	 * Milliseconds based on System.nanoTime() (looked up by reflection) when
	 * available; otherwise System.currentTimeMillis().
	 */
	public static long monotonicMillis() {
		// Adds the whole milliseconds elapsed on the nano clock to the calibrated base. For
		// example, base 1000 ms at nano value 5000000, read at 7500000, gives 1002.
		return nanoBaseValue != 0 ? (nanoBaseMillis + ((nanoTime() - nanoBaseValue) / 1000000)) : System.currentTimeMillis();
	}	
}
