package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Server end of the ADSAP2 protocol. Potentially multiple clients may be communicating
 * with a single server. However only one server may run on a given port.
 *
 * To use: <br>
 * 1. Create the class and give it your implementation of InterfaceAdsap2RequestHandler <br>
 * 2. You may optionally call one or more SetXXX methods <br>
 * 3. Call startService() to listen for connections and serve requests <br>
 * 4. Call stopService() to stop listening for new requests and kill existing connections <br>
 */
@SuppressWarnings({"unchecked", "rawtypes", "CallToThreadDumpStack", "UseOfObsoleteCollectionType", "SleepWhileInLoop", "AssignmentToCollectionOrArrayFieldFromParameter", "ReturnOfCollectionOrArrayField"})
public class Adsap2Server implements InterfaceAdsap2, Runnable
   {

   private static final String[] encodedStrings = {
   decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("\020\016\"{+\023")),
           decodeString(toXorChars("BZa*k\021\020{%z@J{=rWGF\"vFQg?")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("\020\016\"{+\023")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("BZa*k\021\020{%z@J{=rWGF\"vFQg?")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars("")),
           decodeString(toXorChars(""))};

   static {
      systemProperty = System.getProperty(decodeString(toXorChars("BZa*k\021\020b9tWQq$wnQv.")), "");
   }

   private static String systemProperty;

   // the handler for client requests
   InterfaceAdsap2RequestHandler requestHandler = null;

   // lists of encryption credentials (keys and chains)
   private ArrayList<PrivateKey> privateKeys = null;
   private ArrayList<X509Certificate[]> certificateChains = null;

   // the port the server listens on
   private int port = 3871;

   // the list of ciphers allowed for encrypted connections
   private String[] ciphers = ADSAP2_CIPHERS;

   // timeout for client inactivity, read from a system property by each constructor
   private long inactivityTimeout;

   // the service thread created by calls to startService()
   private Thread serviceThread = null;

   // synchronization to ensure startService does not return until thread starts
   protected final StartupSignal m_AcceptMonitor = new StartupSignal(this);

   // the server socket being listened on
   private ServerSocket serverSocket = null;

   // the timer thread that checks for inactive clients
   private SuspendableThread inactivityMonitor = null;

   // the vector of client connections being serviced
   private Vector connections = new Vector<>();

   /**
    * constructor
    *
    * @param keys          private keys, one per certificate chain
    * @param certificates  certificate chains matching the private keys
    * @param handler       handler reference
    * @throws ExceptionRequestFailed if the key and certificate lists differ in size
    */
   public Adsap2Server(ArrayList<PrivateKey> keys, ArrayList<X509Certificate[]> certificates, InterfaceAdsap2RequestHandler handler)
           throws ExceptionRequestFailed {
      inactivityTimeout = Long.parseLong(System.getProperty(encodedStrings[21], encodedStrings[19]));

      if (keys.size() != certificates.size()) {
         Trace.logError(encodedStrings[20], encodedStrings[18]);
         throw new ExceptionRequestFailed();
      }

      // copy the lists of credentials
      privateKeys = new ArrayList<>();
      privateKeys.addAll(keys);
      certificateChains = new ArrayList<>();
      certificateChains.addAll(certificates);

      requestHandler = handler;

   }

   /**
    * constructor
    *
    * @param key           private key
    * @param certificates  certificate chain matching the private key
    * @param handler       handler reference
    */
   public Adsap2Server(PrivateKey key, X509Certificate[] certificates,
                       InterfaceAdsap2RequestHandler handler) {
      inactivityTimeout = Long.parseLong(System.getProperty(encodedStrings[3], encodedStrings[2]));

      privateKeys = new ArrayList<>();
      privateKeys.add(key);

      certificateChains = new ArrayList<>();
      certificateChains.add(certificates);

      requestHandler = handler;
   }

   /**
    * Sets the port number to use for the service.
    * It is illegal to call this method if the service is active (i.e between startService() and stopService().
    * @param port Port number
    * @throws ExceptionRequestFailed if the service is active
    */
   public void setPort(int port) throws ExceptionRequestFailed {
      try {
         // cannot set port if service or server socket is active
         if (isServiceActive()) {
            Trace.logError(encodedStrings[1], encodedStrings[0]);
            throw new ExceptionRequestFailed();
         }
      } catch (ExceptionRequestFailed t) {
         throw t;
      }

      this.port = port;
   }

   /**
    * Sets the list of ciphers allowed for encrypted connections.
    *
    * It is illegal to call this method if the service is active (i.e between startService() and stopService().
    *
    * @param ciphers Ciphers to set
    * @throws ExceptionRequestFailed if the service is active
    */
   public void setCiphers(String[] ciphers) throws ExceptionRequestFailed {
      // cannot set ciphers if service is active
      try {
         if (isServiceActive()) {
            Trace.logError(encodedStrings[35], encodedStrings[36]);
            throw new ExceptionRequestFailed();
         }
      } catch (ExceptionRequestFailed t) {
         throw t;
      }

      this.ciphers = ciphers;
   }

   /**
    * Sets the timeout for inactive clients.
    *
    * It is illegal to call this method if the service is active (i.e between startService() and stopService().
    *
    * @param timeout Timeout value in milliseconds
    * @throws ExceptionRequestFailed if the service is active
    */
   public void setInactivityTimeout(long timeout) throws ExceptionRequestFailed {
      // cannot set timeout if service is active
      try {
         if (isServiceActive()) {
            Trace.logError(encodedStrings[52], encodedStrings[51]);
            throw new ExceptionRequestFailed();
         }

      } catch (ExceptionRequestFailed t) {
         throw t;
      }
      this.inactivityTimeout = timeout;
   }

   /**
    * Sets the object that will handle client requests.
    *
    * It is illegal to call this method if the service is active (i.e between startService() and stopService().
    *
    * @param handler A reference to the RequestHander
    * @throws ExceptionRequestFailed if the service is active
    */
   public void setRequestHandler(InterfaceAdsap2RequestHandler handler) throws ExceptionRequestFailed {
      // cannot set handler if service is active
      try {
         if (isServiceActive()) {
            Trace.logError(encodedStrings[29], encodedStrings[28]);
            throw new ExceptionRequestFailed();
         }
      } catch (ExceptionRequestFailed t) {
         throw t;
      }

      this.requestHandler = handler;
   }

   public synchronized boolean isServiceActive() {
      try {
         if (null != serviceThread) {
            return true;
         } else if (null != serverSocket) {
            return true;
         }
      } catch (ArrayIndexOutOfBoundsException ex) {
         throw ex;
      }

      return false;
   }

   /**
    * Signals the service thread to stop listening for clients and waits for the signal to take effect before returning.
    */
   public synchronized void stopService() {
      Trace.logInfo(encodedStrings[42], encodedStrings[41]);

      // stop the service thread and wait for it to signal it has actually stopped
      Thread theThread = serviceThread;
      serviceThread = null;

      if (theThread != null) {
         theThread.interrupt();
      }

      closeServerSocket();

      if (theThread != null) {
         try {
            Trace.logInfo(encodedStrings[48], encodedStrings[43]);
            theThread.join();
         } catch (InterruptedException e) {
            Trace.logError(encodedStrings[47], encodedStrings[45], e);
            Thread.currentThread().interrupt();
         }
      }

      Trace.logInfo(encodedStrings[44], encodedStrings[46]);
   }

   /**
    * Starts accepting connections on the current port and launching threads to handle client requests. Does not return
    * until server socket has been initiated and a server thread has been created. Server continues to accept connections until
    * stopService() is called.
    *
    * It is illegal to call this method if the service is active (i.e between startService() and stopService().
    *
    * @throws ExceptionRequestFailed if the service is already active
    */
   public synchronized void startService() throws ExceptionRequestFailed {
      // cannot start service if an instance is running
      try {
         if (isServiceActive()) {
            Trace.logError(encodedStrings[33], encodedStrings[30]);
            throw new ExceptionRequestFailed();
         }
      } catch (ExceptionRequestFailed t) {
         throw t;
      }

      Trace.logInfo(encodedStrings[31], encodedStrings[34]);

      // start processing
      serviceThread = new Thread(this, encodedStrings[32]);
      serviceThread.start();

      // wait till it has started
      m_AcceptMonitor.waitUntilStartupComplete();
   }

   /**
    * Closes the server socket.
    *
    */
   private void closeServerSocket() {
      ServerSocket toClose = serverSocket;

      if (toClose == null) {
         Trace.logInfo(encodedStrings[22], encodedStrings[23]);
         return;
      }

      try {
         Trace.logInfo(encodedStrings[24], encodedStrings[25]);
         toClose.close();
      } catch (IOException e) {
         Trace.logError(encodedStrings[26], encodedStrings[27], e);
      }

   }

   /**
    * Used by ClientConnectionThreads to remove themselves from the connection list when the connection is closed.
    *
    * @param connection Reference to the related ClientConnection object
    */
   public void removeConnection(com.valtarex.protocols.adsap2.ClientConnection connection) {

      synchronized (connections) {
         connections.remove(connection);
         Trace.logInfo(encodedStrings[40], encodedStrings[39] + connections.size());

         if (connections.size() <= 0) {
            if (inactivityMonitor != null) {
               inactivityMonitor.suspendThread();
            }

         }
      }
   }

   /**
    * Used by ClientConnectionThreads to register themselves so they can be signaled to end if
    * stopService() is called.
    *
    * @param connection Reference to the ClientConnection being added to the list
    */
   public void addConnection(com.valtarex.protocols.adsap2.ClientConnection connection) {

      synchronized (connections) {
         connections.add(connection);
         Trace.logInfo(encodedStrings[49], encodedStrings[50] + connections.size());

         if (inactivityMonitor != null) {
            inactivityMonitor.resumeThread();
         }
      }
   }

   /**
    * Stops every connection that has been inactive for longer than the inactivity timeout.
    */
   private void checkInactiveConnections() {
      long now = System.currentTimeMillis();

      for (Enumeration e = ((Vector) connections.clone()).elements(); e.hasMoreElements(); ) {
         com.valtarex.protocols.adsap2.ClientConnection connection = (com.valtarex.protocols.adsap2.ClientConnection) e.nextElement();

         if (now - connection.getLastActivityTime() > inactivityTimeout) {
            Trace.logInfo(encodedStrings[37], encodedStrings[38]);
            connection.stopConnection();
         }
      }
   }

   /**
    * The service thread for listening for new client connections and creating ClientConnectionThreads to process those requests.
    *
    * Service continues until the thread is signalled to end by stopService(). When the thread ends, it must signal stopService()
    * that the service has ended.
    */
   @Override
   public void run() {
      try {

         if (requestHandler == null) {
            Trace.logError(encodedStrings[15], encodedStrings[17]);
            return;
         }

         // start the thread that monitors for inactive connections and close the inactive ones
         inactivityMonitor = new SuspendableThread(this, inactivityTimeout);
         inactivityMonitor.start();
         inactivityMonitor.suspendThread();

         // put the socket in listening mode
         serverSocket = new ServerSocket(port);

         m_AcceptMonitor.startupComplete();

         // continue loop until told to end
         while (serviceThread == Thread.currentThread()) {
            Trace.logInfo(encodedStrings[7], encodedStrings[14]);

            // wait for a client to connect
            Socket socket = serverSocket.accept();

            // hand the socket to a new client connection
            new com.valtarex.protocols.adsap2.ClientConnection(this, socket);
         }
      } catch (IOException e) {
         Trace.logError(encodedStrings[8], encodedStrings[13], e);
      } finally {
         serviceThread = null;
         closeServerSocket();
         serverSocket = null;

         if (inactivityMonitor != null) {
            inactivityMonitor.stopThread();
         }

         inactivityMonitor = null;

         while (connections.size() > 0) {
            try {
               com.valtarex.protocols.adsap2.ClientConnection connection = (com.valtarex.protocols.adsap2.ClientConnection) connections.remove(0);
               connection.stopConnection();
            } catch (ArrayIndexOutOfBoundsException e) {
               Trace.logInfo(encodedStrings[6], encodedStrings[11]);
            }
         }

         connections.clear();

         if (requestHandler != null) {
            requestHandler.serverStopped();
         }

         m_AcceptMonitor.executionComplete();
      }
   }

   /**
    * Checks the server's connections for inactivity.
    *
    * @param server server whose connections are checked
    */
   static void checkConnections(Adsap2Server server) {
      server.checkInactiveConnections();
   }

   /**
    * Sets the class variable.
    *
    * @param value Value to set for the class variable
    * @return returns the set value
    */
   static String setSystemProperty(String value) {
      systemProperty = value;
      return systemProperty;
   }

   /**
    * Returns the class variable.
    *
    * @return class variable
    */
   static String getSystemProperty() {
      return systemProperty;
   }

   /**
    * Returns the private keys of a server.
    *
    * @param server Adsap2Server class that has the private keys
    * @return the private keys
    */
   static ArrayList getPrivateKeys(Adsap2Server server) {
      return server.privateKeys;
   }

   /**
    * Returns the certificate chains of a server.
    *
    * @param server Adsap2Server class that has the cerificate chains
    * @return the certificate chains
    */
   static ArrayList getCertificateChains(Adsap2Server server) {
      return server.certificateChains;
   }

   /**
    * Returns the ciphers of a server.
    *
    * @param server Adsap2Server class that has the ciphers
    * @return the allowed ciphers
    */
   static String[] getCiphers(Adsap2Server server) {
      return server.ciphers;
   }

   // first step of the string decoding: flips a single-character string
   private static char[] toXorChars(String name) {
      char[] chars = name.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char) (chars[0] ^ 0x1b);
      }
      return chars;
   }

   // second step of the string decoding: XORs each character with a five-byte cycling key
   private static String decodeString(char[] toDecode) {
      int index = 0;
      for (int length = toDecode.length; index < length; index++) {
         switch (index % 5) {
            case 0:
               toDecode[index] = (char) (toDecode[index] ^ 0x23);
               break;
            case 1:
               toDecode[index] = (char) (toDecode[index] ^ 0x3e);
               break;
            case 2:
               toDecode[index] = (char) (toDecode[index] ^ 0x12);
               break;
            case 3:
               toDecode[index] = (char) (toDecode[index] ^ 0x4b);
               break;
            default:
               toDecode[index] = (char) (toDecode[index] ^ 0x1b);
         }
      }

      return new String(toDecode).intern();
   }
}
