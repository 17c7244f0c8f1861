package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the bytes of the remote host to IPv6ProxyClient's local connection until one side closes.
 */
class ServerToClientRelay extends Thread {

  IPv6ProxyClient parent = null;

    public ServerToClientRelay(IPv6ProxyClient parent)
    {
        this.parent = parent;
    }

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try {
			OutputStream out = parent.clientSocket.getOutputStream();
			int amount;
			while ((amount = parent.remoteInput.read(buffer)) != -1) {
				out.write(buffer, 0, amount);
				out.flush();
			}
		} catch (IOException e) {
			Trace.logInfo("ServerToClientRelay", "relay ended: " + e);
		}
		IPv6ProxyClient.closeSockets(parent);
	}
}
