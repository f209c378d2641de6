/*
 * Runs one daemon thread that binds a ServerSocket with backlog 5 to the configured download port
 * and hands each accepted socket to a new DownloadClient. Binding is retried every 60 seconds
 * after a failure or while the configured port is not positive, which means disabled, and
 * statusText records the current state for display. restart stops the instance, closing its socket
 * so the blocked accept fails and the old loop ends, then starts a fresh instance that reads the
 * port again.
 */
import java.net.ServerSocket;

public class DownloadServer implements Runnable, Reportable {
  private static DownloadServer instance;
  private volatile boolean running = true;
  private ServerSocket serverSocket;
  private String statusText = "";
  private int port;

  private void stop() {
    running = false;
    try {
      serverSocket.close();
    } catch(Exception ignore) {
    }
  }

  private String getStatusText() {
    return statusText;
  }

  public static void start() {
    if(instance == null) {
      instance = new DownloadServer();
    }
  }

  public DownloadServer() {
    Thread thread = new NamedThread(this, "MSS-DownloadServer");
    thread.setDaemon(true);
    thread.start();
  }

  private int boundPort() {
    // Copied to a local because the server thread may replace the field between the null check and
    // the call.
    ServerSocket localServerSocket = serverSocket;
    return localServerSocket != null ? localServerSocket.getLocalPort() : 0;
  }

  public String status() {
    ServerSocket localServerSocket = serverSocket;
    return "port=" + port + " " + (localServerSocket != null ? "OK" : "??");
  }

  public static void restart() {
    shutdown();
    start();
  }

  public static String currentStatusText() {
    // Requires a started instance; after shutdown the instance is null.
    return instance.getStatusText();
  }

  public void run() {
    while(isRunning()) {
      try {
        statusText = "Starting...";
        port = Config.getDownloadPort();
        if(port > 0) {
          serverSocket = new ServerSocket(port, 5);
          statusText = "OK. Listening on port " + boundPort();
          String listening = statusText;
          while(isRunning()) {
            try {
              // An accept error does not stop the server; while running it is shown and logged,
              // and the next accept waits a second.
              new DownloadClient(serverSocket.accept());
              // Restores the listening text after an accept error had replaced it.
              statusText = listening;
            } catch(Throwable bomb) {
              if(isRunning()) {
                statusText = HtmlUtil.errorMessage("Exception: " + bomb);
                System.err.println("" + bomb);
                ServerUtils.sleepMillis(1000);
              }
            }
          }
        } else {
          statusText = HtmlUtil.errorMessage("Disabled");
        }
      } catch(Exception bomb) {
        statusText = HtmlUtil.errorMessage("Exception: " + bomb);
        serverSocket = null;
        System.err.println("" + bomb);
      }
      //wait 60 seconds, then try to set up the server socket again
      ServerUtils.sleepMillis(isRunning() ? 60000 : 1);
    }
  }

  private boolean isRunning() {
    return running && Engine.isRunning();
  }

  public static int getBoundPort() {
    return instance.boundPort();
  }

  public static void shutdown() {
    if(instance != null) {
      instance.stop();
      instance = null;
    }
  }
}
