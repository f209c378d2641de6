/*
 * Keeps speed-test results as one text line each, appended to myspeed.db, plus detail files named
 * by numeric id. It reads them back as pages counted from the file's end or as a tab-separated
 * report over a time range. The sequence counter starts from the tail of the file and grows in
 * memory only. scheduleCleanup starts a daemon cleaner, at most once a day, that deletes detail
 * files older than the configured number of days.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

public class Database implements Runnable, Reportable {
  private static File dbDir = FileUtil.subDir("db");
  private static File detailDir = FileUtil.subDir("detail");
  private File dbFile = new File(dbDir, "myspeed.db");
  /**
   * This field initializer runs readSequence while the object is built, so dbFile, declared above,
   * is already set.
   */
  private int sequence = readSequence();
  private long nextCleanup;

  public int getSequence() {
    return sequence;
  }

  public SpeedTestResult[] readRecords(int page) {

    Vector list = new Vector();
    try {
      // Lines that fromLine rejects are dropped; an exception keeps the records read so far.
      String pageText = readPage(page);
      StringTokenizer lines = new StringTokenizer(pageText, "\n");
      while(lines.hasMoreElements()) {
        SpeedTestResult record = SpeedTestResult.fromLine(lines.nextToken());
        if(record != null) {
          list.addElement(record);
        }
      }
    } catch(Exception bomb) {
      bomb.printStackTrace();
    }
    SpeedTestResult[] result = new SpeedTestResult[list.size()];
    for(int i = 0; i < result.length; i++) {
      result[i] = (SpeedTestResult) list.elementAt(i);
    }
    return result;
  }

  public int nextSequence() {
    return ++sequence;
  }

  private static final int CHUNK_SIZE = 10000;

  private File detailFile(String detailId) {
    try {
      // Round-tripping through Long accepts only numeric ids, so "007" names file 7 and anything
      // else gives null, making save do nothing, load return null and hasDetail false.
      return new File(detailDir, Long.toString(Long.parseLong(detailId)));
    } catch(Exception ohWell) {
      return null;
    }
  }

  public int pageCount() {
    long fileSize = dbFile.length();
    return fileSize > 0 ? (int) ((fileSize + CHUNK_SIZE - 1) / CHUNK_SIZE) : 0;
  }

  private int readSequence() {
    int value = 1;
    try {
      // The number after the last '=' must lie within the last 16 bytes; otherwise the counter
      // starts at 1.
      String tail = readTail(16);
      int idx = tail.lastIndexOf('=');
      if(idx >= 0) {
        String digits = tail.substring(idx + 1).trim();
        value = Integer.parseInt(digits);
      }
    } catch(Exception ignore) {

    }
    return value;
  }

  public String status() {
    return null;

  }

  public String readPage(int page) {

    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(dbFile, "r");
      int bufLen = 256;
      long dbLen = raf.length();
      // Page 0 is the newest 10000 bytes, and page n ends n chunks before the end; a target at or
      // before the file start means there is no such page.
      long seekTarget = dbLen - page * CHUNK_SIZE;
      if(seekTarget <= 0 || seekTarget > dbLen) {
        return "";
      }
      int chunkLen = (int) Math.min(bufLen, dbLen - seekTarget);
      long seekAdjusted = Math.max(0, seekTarget - CHUNK_SIZE);
      // Up to 256 extra bytes are read before the page start and after its end so both edges can
      // be widened to line breaks; for dbLen 25000 and page 1, seekTarget is 15000, seekAdjusted
      // 5000, dLen 256 and dPos 10256, and 10512 bytes are read from offset 4744.
      int dLen = (int) Math.min(bufLen, seekAdjusted);
      int dPos = dLen + (int) (seekTarget - seekAdjusted);
      byte[] chunk = new byte[dPos + chunkLen];
      raf.seek(seekAdjusted - dLen);
      raf.readFully(chunk);
      // widen the page to whole lines on both ends
      int ls = dLen;
      // If no newline lies within the extra 256 bytes the page starts mid-line; a line crossing a
      // page boundary appears on both pages.
      while(ls > 0 && chunk[ls] != '\n') {
        ls--;
      }
      ls += chunk[ls] == '\n' ? 1 : 0;
      int le = dPos;
      while(le < chunk.length && chunk[le] != '\n') {
        le++;
      }
      le += le < chunk.length && chunk[le] == '\n' ? 1 : 0;
      // This String constructor maps each byte to one char with a zero high byte.
      return new String(chunk, 0, ls, le - ls);
    } catch(Exception ohWell) {
      ohWell.printStackTrace();
    } finally {
      try {
        raf.close();
      } catch(Exception ignore) {
      }
    }
    return "";
  }

  public String detailSummary() {
    String[] file = detailDir.list();
    if(file != null) {
      return file.length + " detail files exist";
    } else {
      return HtmlUtil.errorMessage("Error accessing " + detailDir);
    }
  }

  private void cleanOldDetails() {
    int days = Config.getDatabaseDays();
    String[] file = detailDir.list();
    int n = file != null ? file.length : 0;
    for(int i = 0; i < n; i++) {
      if(!Engine.isRunning()) {
        return;
      }
      File f = new File(detailDir, file[i]);
      if(ServerUtils.daysSinceModified(f) > days) {
        f.delete();
      }
    }
  }

  public void saveDetail(String detailId, String plainText) {
    File detailFile = detailFile(detailId);
    if(detailFile != null) {
      FileUtil.writeText(detailFile, plainText);
    }

  }

  public byte[] loadDetail(String detailId) {
    File detailFile = detailFile(detailId);
    if(detailFile != null) {
      return FileUtil.readBytes(detailFile);
    } else {
      return null;
    }
  }

  public void scheduleCleanup() {
    boolean startCleaner = false;
    synchronized(this) {
      long now = System.currentTimeMillis();
      // The deadline is checked and advanced under the lock, so concurrent callers start at most
      // one cleaner per 24 hours; the first call always does, because nextCleanup starts at 0.
      if(now > nextCleanup) {
        startCleaner = true;
        nextCleanup = now + 86400000; // tomorrow
      }
    }
    if(startCleaner) {
      Thread thread = new NamedThread(this, "MSS-DB.Cleaner");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public long dbSize() {
    return Math.max(0, dbFile.length());
  }

  public void store(SpeedTestResult result) {
    if(result.isValid()) {
      FileUtil.appendText(dbFile, result.toLogString() + "\n");
    }
  }

  public void run() {
    cleanOldDetails();
  }

  public String readTail(int n) {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(dbFile, "r");
      raf.seek(Math.max(0, raf.length() - n));
      byte[] buf = new byte[(int) Math.min(n, raf.length() - raf.getFilePointer())];
      raf.readFully(buf);
      return ServerUtils.bytesToString(buf);
    } catch(Exception ohWell) {
      ohWell.printStackTrace();
    } finally {
      try {
        raf.close();
      } catch(Exception ignore) {
      }
    }
    return "";
  }

  public boolean hasDetail(String detailId) {
    File detailFile = detailFile(detailId);
    return detailFile != null ? detailFile.isFile() : false;
  }

  public void writeReport(PrintWriter out, long startTime, long endTime, String filterString) {
    DataInputStream in = null;
    try {
     // Scanning stops at the first record more than five minutes past endTime, so slightly
     // out-of-order records just after the range are still reached; e.g. an endTime of 12:00 stops
     // at the first record after 12:05.
     long endTimeWithTolerance = endTime + 300000;
     int MAX_LINE_LEN = 60000;
     in = new DataInputStream(new BufferedInputStream(new FileInputStream(dbFile), MAX_LINE_LEN + 1000));
     in.mark(MAX_LINE_LEN); // we do not handle arbitrarily long lines in db file + we may skip at most this many

     // find first record to include, assuming that the records are in chronological order
     String line;
     // While records are older than startTime this jumps ahead about 59000 bytes at a time,
     // marking the line end before each jump; the 61000-byte buffer keeps the mark valid. A newer
     // or unparseable record resets to that mark, and the scan below rereads the skipped bytes.
     while((line = in.readLine()) != null && Engine.isRunning()) {
       SpeedTestResult result = SpeedTestResult.fromLine(line);
       if(result != null && result.getTime() < startTime) {
         in.mark(MAX_LINE_LEN);
         in.skip(MAX_LINE_LEN - 1000); // we don't care about these MAX_LINE_LEN characters leading to current line...
         line = in.readLine(); // ...but if they had a linefeed then the next line we hit here is fully included
       } else {
         break; // found
       }
     }
     in.reset();

     out.println(SpeedTestResult.columnHeaders());

     while((line = in.readLine()) != null && Engine.isRunning()) {
       SpeedTestResult result = SpeedTestResult.fromLine(line);
       if(result != null) {
         long resultTime = result.getTime();
         if(resultTime >= startTime && resultTime < endTime) {
           String lineForExport = result.toTabString();
           if(filterString == null || lineForExport.indexOf(filterString) >= 0) {
             out.println(lineForExport);
           }
         } else if(resultTime > endTimeWithTolerance) {
           break; // non-null, outside range
         }
       }
     }
    } catch(Exception bomb) {
      out.println("");
      out.println("");
      out.println("" + bomb);
    } finally {
      try {
        in.close();
      } catch(Exception ignore) {
      }
    }
    if(!Engine.isRunning()) {
      out.println("Aborting (engine shutting down)...");
    }

  }
}
