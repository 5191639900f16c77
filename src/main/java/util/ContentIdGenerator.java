/*
 * Produces content ids that join a sequence number, the current time in milliseconds and the local
 * host name as "seq.millis@host"; the host name is looked up again on every call.
 */
package util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class ContentIdGenerator {

  static int seq = 0;
  static String hostname;

  public static void getHostname() {
    try {
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException ignored) {
      /* Ignored.  Just use random no. plus ".localhost" */
      hostname = (new Random(System.currentTimeMillis())).nextInt(100000) + ".localhost";
    }
  }

  public static synchronized int getSeq() {
    // The shared counter is incremented under the class lock and reduced modulo 100000, so when
    // seq reaches 100000 the call yields 0 again.
    return seq++ % 100000;
  }

  public static String getContentId() {
    getHostname();
    int c = getSeq();
    return c + "." + System.currentTimeMillis() + "@" + hostname;
  }
} // EOF ContentIdGenerator
