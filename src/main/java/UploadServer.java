import java.net.ServerSocket;

/**
 * 
 * A long lived thread that accepts upload clients on the configured port.
 * 
 */
public class UploadServer implements Runnable, Reportable {

	private volatile boolean running = true;
	private ServerSocket serverSocket;
	private String statusMessage;
	private int port;
	private static UploadServer instance;

	private void closeServer() {
		running = false;
		try {
			serverSocket.close();
		} catch (Exception ignored) {
		}
	}

	private String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * restart() depends on shutdown() clearing instance first.
	 */
	public static void start() {
		if (instance == null) {
			instance = new UploadServer();
		}
	}

	/**
	 * The accept thread starts at construction.
	 */
	public UploadServer() {
		NamedThread thd = new NamedThread(this, "MSS-UploadServer");
		thd.setDaemon(true);
		thd.start();
	}

	private int getLocalPort() {
		ServerSocket ss = serverSocket;
		if (ss != null) {
			return ss.getLocalPort();
		}
		return 0;
	}

	/**
	 * "??" means no listening socket is held right now.
	 */
	public String status() {
		ServerSocket ss = serverSocket;
		String running = (ss != null) ? "OK" : "??";
		return "port=" + port + " " + running;
	}

	public static void restart() {
		shutdown();
		start();
	}

	public static String getStatusText() {
		return instance.getStatusMessage();
	}

	/**
	 * Handles client connections.
	 */
	public void run() {
		// Each pass rereads the port from Config. A port of zero or less disables the server.
		final long IDLE_MILLIS = 60 * 1000;
		while (isActive()) {
			try {
				statusMessage = "Starting...";
				port = Config.getUploadPort();
				if (port > 0) {
					// Backlog of 5 pending connections.
					serverSocket = new ServerSocket(port, 5);
					statusMessage = "OK. Listening on port " + getLocalPort();
					String listening = statusMessage;
					while (isActive()) {
						try {
							// Each connection gets its own UploadClient thread. An accept failure
							// while active is shown and logged, and the next accept waits a
							// second; once closeServer() closes the socket, isActive() is false
							// and the loop ends.
							new UploadClient(serverSocket.accept());
							statusMessage = listening;
						} catch (Throwable e) {
							if (isActive()) {
								statusMessage = HtmlUtil.errorMessage("Exception: " + e);
								System.err.println("" + e);
								ServerUtils.sleepMillis(1000);
							}
						}
					}
				} else {
					statusMessage = HtmlUtil.errorMessage("Disabled");
				}
			} catch (Exception e) {
				statusMessage = HtmlUtil.errorMessage("Exception: " + e);
				// Cleared so status() reports "??".
				serverSocket = null;
				System.err.println("" + e);
			}
			// rest
			long millis = isActive() ? IDLE_MILLIS : 1;
			ServerUtils.sleepMillis(millis);
		}
	}

	private boolean isActive() {
		return running && Engine.isRunning();
	}

	public static int getPort() {
		return instance.getLocalPort();
	}

	/**
	 * Closing the socket unblocks accept(); instance is cleared so start() can create a new
	 * server.
	 */
	public static void shutdown() {
		if (instance != null) {
			instance.closeServer();
			instance = null;
		}
	}
}
