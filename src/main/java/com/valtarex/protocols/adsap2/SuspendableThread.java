/*
 * Runs the server's connection check as a recurring task of ThreadContinuous, which is built with
 * the given polling interval and calls performTask. While the volatile suspended flag is true,
 * each run does nothing. suspendThread and resumeThread only flip that flag, so they can be called
 * from any thread, and a check already under way finishes.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

class SuspendableThread extends ThreadContinuous
{
  /**
   * volatile so a change made by another thread is seen on the task thread's next run without
   * locking.
   */
  private volatile boolean suspended = false;
  final Adsap2Server server;
  
  SuspendableThread(Adsap2Server server, long threadPollingInterval)
  {
    this.server = server;
    super(threadPollingInterval);
  }

  protected void performTask()
  {
    // A suspended thread keeps being scheduled; it only skips the work.
    if (!suspended)
    {
      Adsap2Server.checkConnections(server);
    }
  }

  public void suspendThread()
  {
    Trace.logInfo(strings[2], strings[3]);
    suspended = true;
  }

  public void resumeThread()
  {
    Trace.logInfo(strings[1], strings[0]);
    suspended = false;
  }
  private static final String[] strings = { 
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer(""))
  };

  // used to decode string array in above lines
  private static char[]  toCharBuffer (String string) {
    // One-character inputs get an extra XOR with '}' before decryptChars applies the
    // position-based key, cycling modulo 5.
    char[] chars = string.toCharArray();
    if (chars.length == 1)
      chars[0] ^= '}';
    return chars;
  }
  private static String  decryptChars (char[] chars) {
    int len = chars.length;
    char[] buffer = chars;
    for (int i = 0;  i < len;  ++i) {
      char ch = buffer[i];
      buffer[i] = (char)(ch ^ switch (i%5) { case 0: yield 'F'; case 1: yield 'D'; case 2: yield 'D'; case 3: yield 'T'; default: yield '}'; });
    }
    return new String(buffer).intern();
  }
}
