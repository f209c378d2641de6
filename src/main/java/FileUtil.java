/*
 * Resolves the program's base directory once and offers small file helpers around it:
 * subdirectories, whole-file byte and text reads and writes, and a simple key=value properties
 * format. The helpers catch their own I/O exceptions and report failure by returning false, null
 * or an empty result.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;

public class FileUtil {
  private static final File baseDir = findBaseDir();

  private static File findBaseDir() {
    // A vwmss directory at the filesystem root wins; otherwise one under the user's home is used
    // and created if needed.
    File vwmssDir = new File(File.separator + "vwmss");
    if(!vwmssDir.exists()) {
      vwmssDir = new File(new File(System.getProperty("user.home")), "vwmss");
      vwmssDir.mkdirs();
    }
    System.out.println("VWMSS: " + vwmssDir + " (exists:" + (vwmssDir.exists() ? "yes" : "NO") + ")");
    return vwmssDir;
  }

  public static Properties loadProperties(File propsFile) {
    Properties props = new Properties();
    DataInputStream ins = null;
    try {
      ins = new DataInputStream(new FileInputStream(propsFile));
      String line;
      int idx;
      while((line = ins.readLine()) != null) {
        idx = line.indexOf('=');
        // Splits at the first '=', so values may contain '='; lines with no '=' or that start with
        // it are skipped, and nothing is trimmed or unescaped. A missing file yields an empty
        // Properties.
        if(idx > 0) {
          props.put(line.substring(0, idx), line.substring(idx + 1));
        }
      }
    } catch(Exception ohWell) {

    } finally {
      try {
        ins.close();
      } catch(Exception ignore) {
      }
    }
    return props;
  }

  public static boolean writeText(File file, String text) {
    return writeFile(file, ServerUtils.stringToBytes(text), false);
  }

  public static boolean appendText(File file, String text) {
    return writeFile(file, ServerUtils.stringToBytes(text), true);
  }

  public static boolean writeBytes(File file, byte[] bytes) {
    return writeFile(file, bytes, false);
  }

  public static byte[] readBytes(File file) {
    byte[] result = null;
    RandomAccessFile raf = null;
    boolean success = false;
    try {
      raf = new RandomAccessFile(file, "r");
      result = new byte[(int) raf.length()];
      // A single read must fill the whole array, otherwise null is returned.
      success = result.length == raf.read(result);
    } catch(Exception ignore) {
    } finally {
      try {
        raf.close();
      } catch(Exception ignore) {
      }
    }
    return success ? result : null;
  }

  private static boolean writeFile(File file, byte[] bytesToWrite, boolean append) {
    FileOutputStream fos = null;
    boolean success = false;
    try {
      // With append true the bytes go to the end of the file; with false they replace its content.
      fos = new FileOutputStream(file.toString(), append);
      fos.write(bytesToWrite);
      success = true;
    } catch(Exception bomb) {
      System.out.println("" + bomb);
      success = false;
    } finally {
      try {
        fos.close();
      } catch(Exception ignore) {
      }
    }
    return success;
  }

  public static File getBaseDir() {
    return baseDir;
  }

  public static boolean saveProperties(File propsFile, Properties props) {
    boolean success = false;
    PrintStream out = null;
    try {
      out = new PrintStream(new FileOutputStream(propsFile));
      String key;
      // Writes one key=value line per entry in the table's enumeration order, which loadProperties
      // reads back.
      for(Enumeration eKeys = props.keys(); eKeys.hasMoreElements(); out.println(key + "=" + props.get(key))) {
        key = eKeys.nextElement().toString();
      }
      success = true;
    } catch(Exception ohWell) {
      success = false;
    } finally {
      try {
        out.close();
      } catch(Exception ignore) {
      }
    }
    return success;
  }

  public static File subDir(String path) {
    File dir = new File(getBaseDir(), path);
    // Creates the directory and any parents if missing, so callers can write into it directly.
    dir.mkdirs();
    return dir;
  }
}
