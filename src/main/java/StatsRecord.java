/*
 * Parses one tab-separated statistics line into a timestamp, download and upload start counts and
 * byte totals, and formats it back with a readable date.
 */
import java.util.StringTokenizer;

public class StatsRecord {

  private long timestamp;
  private int downloadsStarted;
  private int uploadsStarted;
  private long bytesDownloaded;
  private long bytesUploaded;

  public static String getHeader() {
    return "Date/Time\tDownloads Started\tUploads Started\tBytes Downloaded\tBytes Uploaded";
  }

  private StatsRecord(String statsLine) {
    String line = statsLine.trim();
    StringTokenizer fields = new StringTokenizer(line, "\t");
    // Lines with fewer than five fields leave the timestamp at 0, which isValid rejects;
    // unparseable numbers fall back to -1 for the timestamp and 0 elsewhere.
    if(fields.countTokens() >= 5) {
      timestamp = ServerUtils.parseLong(fields.nextToken(), -1);
      downloadsStarted = ServerUtils.parseInt(fields.nextToken(), 0);
      uploadsStarted = ServerUtils.parseInt(fields.nextToken(), 0);
      bytesDownloaded = ServerUtils.parseLong(fields.nextToken(), 0);
      bytesUploaded = ServerUtils.parseLong(fields.nextToken(), 0);
    }
  }

  public String toLine() {
    return ServerUtils.formatDate(timestamp) + '\t' + downloadsStarted + '\t' + uploadsStarted + '\t' + bytesDownloaded + '\t' + bytesUploaded;
  }

  public boolean isValid() {
    if(timestamp == 0) {
      return false;
    } else {
      return true;
    }
  }

  public static StatsRecord parse(String line) {
    // Returns null instead of an invalid record.
    StatsRecord record = new StatsRecord(line);
    if(record.isValid()) {
      return record;
    }
    return null;
  }


}
