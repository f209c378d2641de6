/*
 * Holds the download port, the upload port and the database retention days, read from mss.ini in
 * the conf directory when the class initializes. Each setter writes all three values back and then
 * reloads them, so a stored value gets the same defaulting and clamping as a fresh load. The port
 * setters then restart their server so it binds the new port.
 */
import java.io.File;
import java.util.Properties;

public class Config {
  private static File confDir = FileUtil.subDir("conf");
  private static File configFile = new File(confDir, "mss.ini");
  private static int downloadPort;
  private static int uploadPort;
  private static int databaseDays;

  static {
    load();
  }

  public static int getDatabaseDays() {
    return databaseDays;
  }

  public static synchronized void setDatabaseDays(int days) {
    if(days != databaseDays) {
      databaseDays = days;
      // E.g. setDatabaseDays(500) saves 500, then the reload clamps the in-memory value to 365.
      save();
      load();
    }
  }

  /**
   * A missing or non-numeric setting gives the default, and any result is clamped; for days
   * (default 30, range 7 to 365) "400" gives 365, "3" gives 7 and "abc" gives 30.
   */
  public static int parseIntSetting(Properties config, String settingName, int defaultValue, int minimumValue, int maximumValue) {
    int result = defaultValue;
    try {
      result = Integer.parseInt(config.getProperty(settingName));
    } catch(Exception lookout) {
    }
    return Math.max(minimumValue, Math.min(maximumValue, result));
  }

  public static int getDownloadPort() {
    return downloadPort;
  }

  public static synchronized void setDownloadPort(int downloadPort) {
    if(downloadPort != Config.downloadPort) {
      Config.downloadPort = downloadPort;
      save();
      load();
      DownloadServer.restart();
    }
  }

  private synchronized static void load() {
    Properties config = FileUtil.loadProperties(configFile);
    downloadPort = parseIntSetting(config, "mss.download.port", 40000, 0, 65535);
    uploadPort = parseIntSetting(config, "mss.upload.port", 40001, 0, 65535);
    databaseDays = parseIntSetting(config, "mss.database.days", 30, 7, 365);
  }

  private synchronized static void save() {
    Properties config = new Properties();
    config.put("mss.download.port", Integer.toString(getDownloadPort()));
    config.put("mss.upload.port", Integer.toString(getUploadPort()));
    config.put("mss.database.days", Integer.toString(getDatabaseDays()));
    FileUtil.saveProperties(configFile, config);
  }

  public static int getUploadPort() {
    return uploadPort;
  }

  public static synchronized void setUploadPort(int uploadPort) {
    if(uploadPort != Config.uploadPort) {
      Config.uploadPort = uploadPort;
      save();
      load();
      UploadServer.restart();
    }
  }
}
