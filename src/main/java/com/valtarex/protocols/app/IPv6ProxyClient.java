/*
 * Relays one already-accepted local connection to a remote host on its own thread. The constructor
 * only records the host, the port and the client socket. run then opens the remote socket and its
 * data streams and hands this object to two relay threads, one for each direction. run returns
 * once both are started, and a connect or stream failure closes the sockets instead. The sockets
 * and streams are package-level fields, and the static closeSockets(parent) helper gives package
 * code a way to close them.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread {

  Socket clientSocket = null;
  Socket remoteSocket = null;

  DataInputStream remoteInput = null;
  DataOutputStream remoteOutput = null;

  /**
   * 4122 is only a default, and the constructor always replaces it with its port argument.
   */
  int port = 4122;
  boolean stopped = false;
  String host = "";
  
  /**
   * Log text is fetched from this table by index, with each entry built by decodeChars then
   * decodeString when the class initialises. The constructor uses indices 3 to 6 and run uses 0 to
   * 2.
   */
  private static final String logMessages[] = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
  };


    public IPv6ProxyClient(String hostname, Socket sock, int port)
    {
        Trace.logInfo(logMessages[3], logMessages[6]+hostname+logMessages[5]+sock+logMessages[4]+port);
        this.host = hostname;
        this.clientSocket = sock;
        this.port = port;
    }
 
    /**
     * The client socket is closed unconditionally, so it must be non-null. The remote socket is
     * closed only if run got far enough to create it.
     */
    private void closeSockets() {
        try {
            clientSocket.close();
            if (remoteSocket != null) {
                remoteSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closing first makes any read or write blocked on these sockets fail with an exception, and
     * only then is the stopped flag set.
     */
    public void stopClient() {
        closeSockets();
        stopped = true;
    }
    
	@Override
	public void run()
	{
		// Note socket of client already open at this point and is stored in clientSocket.
		try {
			Trace.logInfo(logMessages[0], logMessages[2]+host+logMessages[1]+port);
			// Connect to the remote host
			remoteSocket = new Socket(host, port);
			// Acquire i/o streams to the remote host
			remoteInput = new DataInputStream(remoteSocket.getInputStream()); 
			remoteOutput = new DataOutputStream(remoteSocket.getOutputStream());
			// Set up the client to remote host read-write loop
			ClientToServerRelay readerWriter = new ClientToServerRelay(this);
			// Both relays are started and run then returns, so the relayed connection outlives
			// this thread.
			readerWriter.start();
			// Set up the remote host to client read-write loop
			ServerToClientRelay writerReader = new ServerToClientRelay(this);
			writerReader.start();
			
		} catch (UnknownHostException e) {
			System.err.println(e);
			closeSockets();
		} catch (IOException e) {
			System.err.println(e);
			closeSockets();
		}
	}

    /**
     * Lets other classes in the package close a client's sockets while the instance method stays
     * private.
     */
    static void closeSockets(IPv6ProxyClient parent)
    {
        parent.closeSockets();
    }

  private static char[] decodeChars(final String encoded) {
    final char[] array = encoded.toCharArray();
    // Only a one-character input is changed, by XOR with 14.
    if (array.length == 1) array[0] ^= 14;
    return array;
  }

  // XORs each char with a repeating 5-value key
  private static String decodeString(final char[] array) {
    // The key is picked by index mod 5, giving 9, 112, 117, 36 and 14 in turn.
    for (int i = 0, length = array.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          array[i] = (char)(array[i] ^ 9);
          break;
        case 1:
          array[i] = (char)(array[i] ^ 112);
          break;
        case 2:
          array[i] = (char)(array[i] ^ 117);
          break;
        case 3:
          array[i] = (char)(array[i] ^ 36);
          break;
        default:
          array[i] = (char)(array[i] ^ 14);
      }
    }
    return new String(array).intern();
  }
}
