/*
 * Runs one daemon thread that, every ten seconds, asks each registered Expirable client whether it
 * has timed out, and counts passes and timeouts in stats. register and unregister go through the
 * single static instance, so start must run before them. shutdown clears the running flag and the
 * instance, and the thread ends after its current pass or sleep.
 */
import loader.ClassFinder;

import java.util.Vector;

public class ClientAssassin implements Runnable, Reportable {
  private static ClientAssassin instance;
  private Vector clients = new Vector();
  private volatile boolean running = true;
  /**
   * Resolved by name on the first pass and cached for later passes.
   */
  private static Class expirableClass;

  private void stop() {
    running = false;
  }

  public static void start() {
    if(instance == null) {
      instance = new ClientAssassin();
    }
  }

  public ClientAssassin() {
    Thread thread = new NamedThread(this, "MSS-ClientAssassin");
    thread.setDaemon(true);
    thread.start();
  }

  public static void register(Expirable client) {
    instance.addClient(client);
  }

  private void addClient(Expirable client) {
    clients.addElement(client);
  }

  public String status() {
    return "checkpoints=" + stats.nAssassinCheckpoints + ", killed=" + stats.nAssassinClientsKilled;
  }

  private void removeClient(Expirable client) {
    clients.removeElement(client);
  }

  private static Class classFor(String className) {
    try {
      return ClassFinder.forName(className);
    } catch(ClassNotFoundException bomb) {
      throw new NoClassDefFoundError(bomb.getMessage());
    }
  }

  public void run() {
    while(isRunning()) {
      stats.nAssassinCheckpoints++;
      /*
       Make a copy so we don't lock up the clients vector even a second longer than we really have to.
       */
      Expirable[] clientsCopy = (Expirable[]) ServerUtils.toArray(clients, expirableClass != null ? expirableClass : (expirableClass = classFor("Expirable")));

      for(int i = 0; i < clientsCopy.length && isRunning(); i++) {
        boolean killed = false;
        try {
          // Only the count is kept here; whatever a timed-out client does is done inside its own
          // isTimedOut.
          killed = clientsCopy[i].isTimedOut();
        } catch(Throwable ignore) {
          //a failing client is skipped
        }
        if(killed) {
          stats.nAssassinClientsKilled++;
        }
      }
      //check again in 10 seconds
      ServerUtils.sleepMillis(isRunning() ? 10000 : 1);
    }
  }

  private boolean isRunning() {
    return running && Engine.isRunning();
  }

  public static void unregister(Expirable client) {
    instance.removeClient(client);
  }

  public static void shutdown() {
    if(instance != null) {
      instance.stop();
      instance = null;
    }
  }
}
