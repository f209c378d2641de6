/**
 Main class that starts everything up
 Helps us know when to shut everything down
 */
public class Engine {
  /**
   Number of milliseconds a downloader is permitted to download for;
   beyond this time the underlying socket will be closed.
   */
  public static final int DOWNLOAD_TIMEOUT_MS = 60 * 1000;
  /**
   * 104857600 bytes.
   */
  public static final int MAX_DOWNLOAD_BYTES = 100 * 1024 * 1024;

  public static long startTime = System.currentTimeMillis();
  /**
   * Created during class initialization, which also creates the db and detail directories and
   * reads the sequence.
   */
  public static Database db = new Database();
  public static UsageTracker usage = new UsageTracker();
  private static volatile boolean running = true;

  /**
   Starts the servers and all other components as necessary
   */
  public static void start() {
    System.out.println("*** MYSPEEDSERVER STARTUP()");
    DownloadServer.start();
    UploadServer.start();
    ClientAssassin.start();
  }

  public static boolean isRunning() {
    return running;
  }

  /**
   * running is cleared first, so every loop that checks Engine.isRunning ends.
   */
  public static void shutdown() {
    running = false;
    ClientAssassin.shutdown();
    UploadServer.shutdown();
    DownloadServer.shutdown();
    System.out.println("*** MYSPEEDSERVER SHUTDOWN()");
  }

}
