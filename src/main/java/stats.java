/*
   very simple statistics accumulation without any synchronization
*/

public class stats {
   /**
    * These are plain static counters with no locking, so concurrent updates can be lost. The byte
    * and millis totals add up over all clients, so an average is a total divided by its client
    * count.
    */
   public static int nDispatchHits;

   public static int nDownloadClients; /* number of download clients */
   public static long lDownloadBytes;  /* total number of download bytes (all clients) */
   public static long lDownloadMillis; /* total number of download millis (all clients) */

   public static int nUploadClients;
   public static long lUploadBytes;
   public static long lUploadMillis;

   public static int nDnsPrefetches;
   public static long lDnsPrefetchMillis;

   public static int nAssassinCheckpoints;
   public static int nAssassinClientsKilled;
}
