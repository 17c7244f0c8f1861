/*
 * Runs as a thread that reads the parent's client socket in 4096-byte chunks and writes each chunk
 * to the parent's remote output, flushing after every write.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the bytes of IPv6ProxyClient's local connection to the remote host until one side closes.
 */
class ClientToServerRelay extends Thread {

  IPv6ProxyClient parent = null;

    public ClientToServerRelay(IPv6ProxyClient parent)
    {
        this.parent = parent;
    }

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try {
			InputStream in = parent.clientSocket.getInputStream();
			int amount;
			while ((amount = in.read(buffer)) != -1) {
				parent.remoteOutput.write(buffer, 0, amount);
				parent.remoteOutput.flush();
			}
		} catch (IOException e) {
			Trace.logInfo("ClientToServerRelay", "relay ended: " + e);
		}
		// Reached both at end of stream and after an I/O error, so the parent's sockets are closed
		// either way.
		IPv6ProxyClient.closeSockets(parent);
	}
}
