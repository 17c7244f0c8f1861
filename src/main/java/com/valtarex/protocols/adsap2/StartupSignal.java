/*
 * Lets threads block until startup and then execution are signalled, using two one-way flags
 * guarded by this object's monitor. The wait methods loop on wait() until their flag is set, and
 * the completion methods set a flag and call notifyAll. The flags are never reset, so once a flag
 * is set, later waits return at once. executionComplete also sets the startup flag, so a startup
 * waiter is released even if startup was never signalled. After an interrupt, waiting resumes
 * unless stopAfterFirst is nonzero, in which case the method returns with its flag possibly still
 * false.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

class StartupSignal
{
	private boolean startupDone;
  private boolean executionDone;

  final Adsap2Server server;
  
  public StartupSignal(Adsap2Server server)
  {
    this.server = server;
    startupDone = false;
    executionDone = false;
  }

  public synchronized void waitUntilStartupComplete()
  {
    int stopAfterFirst = Adsap2Message.stopAfterFirst;
    
    Trace.logInfo(strings[3], strings[0]);
    // The loop rechecks the flag because both flags share one monitor, so notifyAll for execution
    // also wakes startup waiters.
    while (! startupDone) {
      try {
        Trace.logInfo(strings[4], strings[1]);
        this.wait();
      } catch (InterruptedException ie) {
        Trace.logInfo(strings[6], strings[7]);
        if (stopAfterFirst != 0) {
          break;
        }
      }
    }
    Trace.logInfo(strings[2], strings[5]);
  }

  /**
   * Same pattern as the startup wait, but it watches the execution flag.
   */
  public synchronized void waitUntilExcecutionComplete()
  {
    int stopAfterFirst = Adsap2Message.stopAfterFirst;
    Trace.logInfo(strings[11], strings[12]);
    while (! executionDone) {
      try {
        Trace.logInfo(strings[8], strings[14]);
        this.wait();
      } catch (InterruptedException ie) {
        Trace.logInfo(strings[15], strings[13]);
        if (stopAfterFirst != 0) {
          break;
        }
      }
    }
    Trace.logInfo(strings[9], strings[10]);
  }

  public synchronized void startupComplete()
  {
    Trace.logInfo(strings[17], strings[16]);
    startupDone = true;
    // notifyAll rather than notify, because waiters for either flag may be parked on this monitor.
    this.notifyAll();
  }

  public synchronized void executionComplete()
  {
    Trace.logInfo(strings[19], strings[20]);
    // An execution signal without a prior startup signal is logged as an error and still releases
    // startup waiters.
    if (!startupDone) {
      Trace.logError(strings[21], strings[18]);
      startupDone = true;
    }
    executionDone = true;
    this.notifyAll();
  }
  private static final String[] strings = { 
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer(""))
  };

  // used to decode string array in above lines
  private static char[]  toCharBuffer (String string) {
    char[] chars = string.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 'P';
    return chars;
  }
  /**
   * Each character is XORed in place with a key chosen by its position modulo 5; one-character
   * inputs were first XORed with 'P'.
   */
  private static String  decryptChars (char[] chars) {
    int len = chars.length;
    char[] buffer = chars;
    for (int i = 0;  i < len;  ++i) {
      char ch = buffer[i];
      buffer[i] = (char)(ch ^ switch (i%5) { case 0: yield '\u0014'; case 1: yield 'y'; case 2: yield 'G'; case 3: yield 'u'; default: yield 'P'; });
    }
    return new String(buffer).intern();
  }
}
