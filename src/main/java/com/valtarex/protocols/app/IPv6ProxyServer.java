/*
 * Sets up a one-shot loopback listener and hands its single accepted connection to an
 * IPv6ProxyClient aimed at the proxied host and port. The constructor starts a background thread
 * at once. run picks a free port by probing upward from the proxied port, listens on loopback with
 * the given accept timeout, and then wakes any caller blocked in getPort. getPort waits on this
 * object's monitor until the listener exists or boundPort is -1, so callers get the port, or -1,
 * only after setup ends. stop closes the listener and the client, then interrupts the thread.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts one local connection on a free port and relays it to the proxied host.
 */
public class IPv6ProxyServer implements Runnable
{

    String host = "";
    int port = 0;
    /**
     * Starts at 0 and becomes the listening port. It is set to -1 when binding or accepting fails,
     * and getPort treats -1 as a finished failure.
     */
    int boundPort = 0;
    /**
     * Passed to setSoTimeout in milliseconds. With 0, accept waits indefinitely; otherwise accept
     * fails once that time passes.
     */
    int timeout = 0;
    ServerSocket serverSocket = null;
    IPv6ProxyClient client = null;
    private Thread thread = null;

    private static final String logMessages[] = {
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
    };

	/**
	 * Initializes proxy server
	 *
	 * @param host The host that is being proxied
	 * @param internalPort The proxied port, also the first port tried for listening
	 * @param timeout Server socket timeout
	 */
	public IPv6ProxyServer(String host, int internalPort, int timeout)
	{
		Trace.logInfo(logMessages[16], logMessages[17]+host+logMessages[14]+internalPort+logMessages[13]+timeout);
		this.host = host;
		this.port = internalPort;
		this.timeout = timeout;
		// The thread starts inside the constructor, so run may begin before the constructor
		// returns. The fields run reads are assigned just above.
		this.thread = new Thread(this, logMessages[15]+internalPort);
		this.thread.start();
	}

	@Override
	public void run()
	{
		try {
			// Probing starts at the proxied port itself. For example, with 8080 and 8081 taken
			// locally and 8082 free, a proxied port of 8080 gives a boundPort of 8082.
			this.boundPort = findFreePort(this.port);
			Trace.logInfo(logMessages[0], logMessages[4]+this.boundPort);
			this.serverSocket = new ServerSocket(this.boundPort, 50, InetAddress.getLoopbackAddress());
			this.serverSocket.setSoTimeout(timeout);
			Socket clientSocket = null;
			// serverSocket is non-null by now, so waking waiters here lets getPort's loop exit
			// with the bound port.
			synchronized (this)
			{
				this.notifyAll();
			}
			try {
				// Only one connection is accepted. After it is handed on, run ends and the
				// listener stays open until stop closes it.
				clientSocket = this.serverSocket.accept();
				Trace.logInfo(logMessages[5], logMessages[7]+clientSocket.getInetAddress().getHostAddress()+logMessages[8]+this.port);
				// The client connects to the original proxied port, not to boundPort, which is
				// only the local listening side.
				this.client = new IPv6ProxyClient(this.host, clientSocket, this.port);
				this.client.start();
			}
			catch (IOException ex)
			{
				Trace.logError(logMessages[1], logMessages[6], ex);
				// An accept timeout, or a close from stop, lands here and marks the port as -1.
				// getPort's waiters were already released once the listener existed.
				this.boundPort = -1;
				if (clientSocket != null)
				{
					clientSocket.close();
				}
			}
		}
		catch (IOException ex)
		{
			Trace.logError(logMessages[2], logMessages[3], ex);
			// A failure before the listener exists must also wake getPort, or its loop would keep
			// waiting because serverSocket stays null.
			synchronized (this)
			{
				this.boundPort = -1;
				this.notifyAll();
			}
			ex.printStackTrace();
		}

	}

    /**
     * Reports only whether stop has cleared the thread reference, so it stays true after run has
     * finished.
     */
    public boolean isRunning()
    {
        return (this.thread != null);
    }

	/**
	 * Returns the port that the server is listening on
	 * @return The port
	 */
	public int getPort() {

	    synchronized (this)
	    {
            try {
                // Testing the state in a loop, rather than relying on a notification, covers
                // spurious wakeups and calls made after notifyAll has already fired.
                while (this.serverSocket == null && this.boundPort != -1)
                    this.wait();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                // On interrupt the flag is restored and the current boundPort is returned, which
                // can still be 0 if setup had not finished.
                Thread.currentThread().interrupt();
            }
	    }

        Trace.logInfo(logMessages[11], logMessages[12]+this.boundPort);

        return this.boundPort;
	}


	/**
	 * Closes the server and open client socket.
	 */
	public void stop()
	{
		try {
			if (this.serverSocket != null)
			{
				// Closing the listener makes a pending accept in run throw, which sends run to its
				// inner catch.
				this.serverSocket.close();
			}
		} catch (IOException e)
		{
			Trace.logError(logMessages[10], logMessages[9], e);
			e.printStackTrace();
		}

		if (this.client != null)
		{
			this.client.stopClient();
		}

		// The field is cleared before the interrupt, so isRunning reports false and a second stop
		// finds no thread to interrupt.
		Thread t = this.thread;
		this.thread = null;
		if(t != null) {
			t.interrupt();
		}
	}
	
	/**
	 * Searches for free port starting at port.
	 * @param port Starting port
	 * @return A free port
	 */
	private int findFreePort(int port) {
		
		// Each port is tested by binding a loopback socket with backlog 50 and closing it at once,
		// matching how run binds; a bind failure moves on to the next number.
		int freePort = port;

		while (true) {
			try
			{
				(new ServerSocket(freePort, 50, InetAddress.getLoopbackAddress())).close();
				return freePort;
			} catch (IOException ex)
			{
				freePort++;
			}
		}

	}

  private static char[] decodeChars(final String encoded) {
    final char[] array = encoded.toCharArray();
    // Only a one-character input is changed, by XOR with 10.
    if (array.length == 1) array[0] ^= 10;
    return array;
  }

  // XORs each char with a repeating 5-value key
  private static String decodeString(final char[] array) {
    // The key is picked by index mod 5, giving 1, 23, 9, 87 and 10 in turn.
    for (int i = 0, length = array.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          array[i] = (char)(array[i] ^ 1);
          break;
        case 1:
          array[i] = (char)(array[i] ^ 23);
          break;
        case 2:
          array[i] = (char)(array[i] ^ 9);
          break;
        case 3:
          array[i] = (char)(array[i] ^ 87);
          break;
        default:
          array[i] = (char)(array[i] ^ 10);
      }
    }
    return new String(array).intern();
  }
}
