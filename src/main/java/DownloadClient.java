import loader.ClassFinder;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 Serves one download connection on its own thread.
 */
public class DownloadClient implements Runnable, Expirable, Reportable {
  /**
   * The same 65536-byte buffer is written repeatedly to every connection; after it is filled the
   * shown code only reads it.
   */
  private static byte[] chunk = ServerUtils.randomBytes(65536);
  private boolean running = true;
  private Socket socket;
  private long lastActive;
  private Object lock = new Object();
  private static Class statsClass;

  /**
   * Called from the watcher thread. It returns true only on the call that closes the socket; once
   * running is false it always returns false. A lastActive of 0 counts as no idle time.
   */
  public boolean isTimedOut() {
    long idleTime = 0;
    if(running) {
      synchronized(lock) {
      // lastActive is written by markActive on the client thread, so it is read under the same
      // lock.
      idleTime = lastActive == 0 ? 0 : ServerUtils.monotonicMillis() - lastActive;
      }

      /**
       If 60 seconds have expired, disable any more activity and close the socket.
       */
      if(idleTime > Engine.DOWNLOAD_TIMEOUT_MS) {
        running = false;
        try {
          // Closing the socket makes a blocked write in run throw, which ends the transfer.
          socket.close();
        } catch(Exception ignore) {
          // Safe to ignore, nothing to be done about it
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The thread starts at once, so this object must be fully set up before start is called.
   */
  public DownloadClient(Socket socket) {
    this.socket = socket;
    ServerUtils.ensureSendBuffer(this.socket, 65536);
    Thread thread = new NamedThread(this, "MSS-DownloadClient");
    thread.setDaemon(true);
    thread.start();
  }

  public String status() {
    return "ip=" + socket.getInetAddress().getHostAddress();
  }

  private static Class classFor(String statsClassName) {
    try {
      return ClassFinder.forName(statsClassName);
    } catch(ClassNotFoundException bomb) {
      throw new NoClassDefFoundError(bomb.getMessage());
    }
  }

  /**
   * Wire format: one length byte, then the raw client address (4 bytes for IPv4, 16 for IPv6),
   * then filler chunks.
   */
  public void run() {
    long startTime = markActive();
    long bytesSent = 0;
    try {
      ClientAssassin.register(this);
      Engine.usage.addDownload();
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      InetAddress inetAddress = socket.getInetAddress();
      String clientAddress = inetAddress.getHostAddress();
      DnsPrefetcher.prefetch(clientAddress);
      long ipStart = markActive();
      byte[] address = inetAddress.getAddress();
      // the client's address goes first, prefixed by its length as a single byte
      Engine.usage.addDownloadBytes(address.length + 1);
      out.writeByte(address.length);
      out.write(address);
      // The time limit counts from after the address is sent. 100 MiB is 1600 chunks of 65536
      // bytes.
      while(markActive() - ipStart < Engine.DOWNLOAD_TIMEOUT_MS && bytesSent < Engine.MAX_DOWNLOAD_BYTES) {
          Engine.usage.addDownloadBytes(chunk.length);
          out.write(chunk);
          bytesSent += chunk.length;
      }
    } catch(Exception e) {
      //ignore. the socket is closed below
    } finally {
      // Runs on every exit path, so a failed transfer never stays in the watcher's list.
      ClientAssassin.unregister(this);
      try {
        socket.close();
      } catch(Exception ignore) {
        //should be safe to ignore. nothing to be done about an exception at this point.
      }
    }
    long endTime = markActive();
    long durationMillis = endTime - startTime;
    // Transfers closed by isTimedOut are left out of the totals.
    if(running) {
      // The class is looked up by name on first use and cached. Its monitor serializes counter
      // updates from all client threads.
      Class lockClass = statsClass != null ? statsClass : (statsClass = classFor("stats"));
      //lock on stats class, update stats
      synchronized(lockClass) {
        stats.nDownloadClients++;
        stats.lDownloadBytes += bytesSent;
        stats.lDownloadMillis += durationMillis;
      }
    }
  }

  private long markActive() {
    long result = 0;
    synchronized(lock) {
      result = lastActive = ServerUtils.monotonicMillis();
    }
    return result;
  }
}
