/*
 * Handles one accepted client socket on its own thread. The constructor registers the connection
 * with the server and starts the thread. run wraps the plain socket in a server-side SSL socket
 * built from one of the server's key and certificate pairs, starts an Adsap2Session on it, and
 * then processes requests until the thread reference is cleared or a request fails. stopConnection
 * clears that reference, closes the sockets and deregisters the connection, so it ends the loop
 * whether it is called from the worker or from another thread.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ClientConnection implements Runnable
{
  /**
   * The accepted plain socket; run sets it to null once the SSL socket is layered over it, so
   * later closing goes through the SSL socket only.
   */
  private Socket socket;
  private SSLSocket sslSocket;
  /**
   * The worker running run; the request loop continues only while this equals the current thread,
   * so setting it to null is the stop signal.
   */
  private Thread thread;
  /**
   * Wall-clock milliseconds of the last completed setup or request, read and written under this
   * object's monitor.
   */
  private long lastActivity;

  final Adsap2Server server;
  
  public ClientConnection(Adsap2Server server,
                          Socket socket)
  {
    this.server = server;
    sslSocket = null;
    this.socket = null;
    this.thread = null;
    // Starts at construction time so getLastActivityTime has a value before run first updates it.
    this.lastActivity = System.currentTimeMillis();

    this.socket = socket;
    // Registered before the thread starts, so even an immediate failure in run reaches
    // stopConnection, which removes the connection again.
    server.addConnection(this);

    // thread for IO... loop waiting for requests
    startThread();
  }

  synchronized public long getLastActivityTime()
  {
    return lastActivity;
  }

  private synchronized void updateLastActivity()
  {
    lastActivity = System.currentTimeMillis();
  }

  private void startThread()
  {
    // A second start is refused and logged, so at most one worker runs per connection.
    if (thread != null) {
      Trace.logError(strings[1], strings[2]);
      return;
    }

    // The thread name is a fixed prefix followed by the peer address and port.
    thread = new Thread(this, strings[0] + socket.getInetAddress().getHostAddress() + "" + socket.getPort() + "");
    thread.start();
  }

  public void stopConnection()
  {    
    int stopAfterFirst = Adsap2Message.stopAfterFirst;
    // Once the reference has been cleared, a repeated call returns here without closing or
    // deregistering again.
    if (thread == null) {
      Trace.logInfo(strings[5], strings[4]);
      return;
    }

    // The reference is cleared before the interrupt so the loop in run fails its check on the next
    // pass; when run calls this on its own thread, the interrupt only sets its own flag.
    Thread t = thread;
    thread = null;
    if (t != null) {
      t.interrupt();
    }

    // the plain socket is only closed directly when there is no SSL socket on top of it
    closing: {
      // The SSL socket is created with autoClose true, so closing it also closes the underlying
      // socket; on a close failure, stopAfterFirst 0 skips the plain close and any other value
      // falls through to it.
      if (sslSocket != null) {
        try {
          sslSocket.close();
          break closing;
        } catch (IOException e) {
          Trace.logError(strings[6], strings[8], e);
          if (stopAfterFirst == 0) {
            break closing;
          }
        }
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          Trace.logError(strings[7], strings[3], e);
        }
      }
    }
    // The fields are cleared and the server is told to drop the connection even if a close failed.
    sslSocket = null;
    socket = null;
    server.removeConnection(this);
  }

  public void run()
  {
    int stopAfterFirst = Adsap2Message.stopAfterFirst;

    Adsap2Session session = null;
    // Setup runs only on the designated worker; a call from any other thread skips setup and also
    // skips the loop below.
    if (thread == Thread.currentThread()) {
      String hostAddress = socket.getInetAddress().getHostAddress();
      // The peer's certificates are looked up by remote address, and the first entry's RSA modulus
      // length is taken as the client key size, with 1024 kept if reading it throws.
      X509Certificate[] certificates = server.requestHandler.getCertificates(hostAddress);
      RSAPublicKey publicKey = (RSAPublicKey)certificates[0].getPublicKey();
      SSLSocketFactory sslSocketFactory;
      int clientKeyBits = 1024;
      try {
        clientKeyBits = publicKey.getModulus().bitLength();
      }
      catch (Exception e) {
      }
      // The property named by strings[23] (default "1") is stored on the server, and its first
      // character picks the protocol list below.
      Adsap2Server.setSystemProperty(System.getProperty(strings[23], "1"));
      char protocolMode = Adsap2Server.getSystemProperty().charAt(0);
      Trace.logInfo(strings[36], strings[46] + Adsap2Server.getSystemProperty());
      // Key i is tried with certificate chain i; the first pair allowed by the size rule is used.
      for (int j = 0; j < Adsap2Server.getPrivateKeys(server).size(); ++j) {
        try {
          int serverKeyBits = 1024;
          try {
            serverKeyBits = ((RSAPublicKey)((X509Certificate[])Adsap2Server.getCertificateChains(server).get(j))[0].getPublicKey()).getModulus().bitLength();
          }
          catch (Exception e) {
          }
          // a 2048-bit client key is only paired with a 2048-bit server key
          if (((clientKeyBits != 2048) || (serverKeyBits == 2048)) || (stopAfterFirst != 0)) {
            // With stopAfterFirst 0, a 2048-bit client and a 1024-bit server key are skipped,
            // while a 1024-bit client accepts any server key size.
            sslSocketFactory = SSLHelper.getSSLSocketFactory((PrivateKey)Adsap2Server.getPrivateKeys(server).get(j), (X509Certificate[])Adsap2Server.getCertificateChains(server).get(j), certificates);
            // Layers TLS over the already connected socket; the peer's certificates serve as the
            // trust material of the factory.
            sslSocket = (SSLSocket)sslSocketFactory.createSocket(socket, hostAddress, socket.getPort(), true);
            // With stopAfterFirst 0, each case sets its own list and breaks, for example '2'
            // enables four entries, and '6' sets nothing; otherwise the cases fall through and the
            // default list replaces the earlier ones.
            switch (protocolMode) {
              case '0': 
                sslSocket.setEnabledProtocols(new String[]{strings[10], strings[31], strings[18]});
                if (stopAfterFirst == 0) break;
              case '1': 
                sslSocket.setEnabledProtocols(new String[]{strings[17], strings[41]});
                if (stopAfterFirst == 0) break;
              case '2': 
                sslSocket.setEnabledProtocols(new String[]{strings[30], strings[20], strings[14], strings[45]});
                if (stopAfterFirst == 0) break;
              case '3': 
                sslSocket.setEnabledProtocols(new String[]{strings[33]});
                if (stopAfterFirst == 0) break;
              case '4': 
                sslSocket.setEnabledProtocols(new String[]{strings[19], strings[26], strings[22], strings[37]});
                if (stopAfterFirst == 0) break;
              case '5': 
                sslSocket.setEnabledProtocols(new String[]{strings[24], strings[47], strings[21]});
                if (stopAfterFirst == 0) break;
              case '6': 
                if (stopAfterFirst == 0) break;
              default: 
                sslSocket.setEnabledProtocols(new String[]{strings[29], strings[28], strings[12]});
            }
            // Leaves the key loop after the first pair that produced a socket.
            break;
          }
        }
        catch (IOException e) {
          // A creation failure is logged with the pair index, and the next pair is tried.
          Trace.logError(strings[25], strings[38] + j, e);
        }
        // With a nonzero stopAfterFirst, only index 0 is attempted, whether or not it succeeded.
        if (stopAfterFirst != 0) {
          break;
        }
      }
      // Reached when the key list is empty, every pair was skipped by size, or every creation
      // failed.
      if (sslSocket == null) {
        Trace.logError(strings[42], strings[34]);
        stopConnection();
        return;
      }
      socket = null;
      sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
      sslSocket.setEnableSessionCreation(true);
      // Acts as the handshake's server side and requires a client certificate.
      sslSocket.setNeedClientAuth(true);
      sslSocket.setUseClientMode(false);
      
      try {
        Trace.logInfo(strings[15], strings[9]);
        session = new Adsap2Session(sslSocket);
        // Any exception while starting the session ends the connection before the request loop.
        session.startSession();
      }
      catch (Exception ex) {
        Trace.logError(strings[35], strings[43], ex);
        stopConnection();
        return;
      }
    }
    // Idle time is measured from here, after setup completes.
    updateLastActivity();
    while (thread == Thread.currentThread()) {
      Trace.logInfo(strings[39], strings[16]);
      try {
        // Each pass handles one request with the server's request handler; each of the three
        // caught failures logs and stops the connection.
        session.processRequest(server.requestHandler);
        updateLastActivity();
      }
      catch (ExceptionRequestFailed erf) {
        Trace.logError(strings[27], strings[40], erf);
        stopConnection();
        return;
      }
      catch (ExceptionNotSupported ens) {
        Trace.logError(strings[11], strings[44], ens);
        stopConnection();
        return;
      }
      catch (IOException ioe) {
        Trace.logError(strings[32], strings[13], ioe);
        stopConnection();
        return;
      }
    }
  }
  /**
   * Built once at class initialisation by passing each literal through toCharBuffer and then
   * decryptChars; the entries serve as log arguments, the thread-name prefix, the property key and
   * protocol names.
   */
  private static final String[] strings = { 
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("8DoHa")), decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB;")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB9")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("8DoHaB:")), decryptChars(toCharBuffer("8DoHaB:")), decryptChars(toCharBuffer("8DoHa")), decryptChars(toCharBuffer("8DoHa")), decryptChars(toCharBuffer("8DoHaB;")), decryptChars(toCharBuffer("8DoHaB:")),
    decryptChars(toCharBuffer("\015lO_ ^&LL?\030g_Q<!gX[")), decryptChars(toCharBuffer("8DoHa")), decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB9")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB:")), decryptChars(toCharBuffer("8DoHaB9")), decryptChars(toCharBuffer("?[pHc")), decryptChars(toCharBuffer("8DoHaB9")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB;")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB;")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("8DoHaB;")), decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB:")),
    decryptChars(toCharBuffer("")), decryptChars(toCharBuffer("8DoHaB:"))
  };

  // used to decode string array in above lines
  private static char[]  toCharBuffer (String string) {
    // A one-character input gets an extra XOR with 'P' before the general pass.
    char[] chars = string.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 'P';
    return chars;
  }
  private static String  decryptChars (char[] chars) {
    int len = chars.length;
    char[] buffer = chars;
    // Each character is XORed in place with a key chosen by its position modulo 5, and the result
    // is interned.
    for (int i = 0;  i < len;  ++i) {
      char ch = buffer[i];
      buffer[i] = (char)(ch ^ switch (i%5) { case 0: yield 'l'; case 1: yield '\b'; case 2: yield '<'; case 3: yield '>'; default: yield 'P'; });
    }
    return new String(buffer).intern();
  }
}
