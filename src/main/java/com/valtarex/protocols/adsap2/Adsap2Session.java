package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 * An ADSAP2 session over an SSL socket: the client sends requests and reads replies, the server reads requests and
 * sends the replies of its handler.
 */
class Adsap2Session
{
	private static final int HANDSHAKE_POLL_MILLIS = 100;

	private SSLSocket socket;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	Adsap2Session(SSLSocket socket)
	{
		this.socket = socket;
	}

	/**
	 * On the server's side, completes the handshake; then opens the streams of the session.
	 * 
	 * @exception IOException
	 *                when the handshake fails or the socket's streams cannot be opened
	 */
	public void startSession() throws IOException
	{
		if (!socket.getUseClientMode())
		{
			// The handshake reads under a short timeout, retried until it ends or the socket is closed. A close from
			// another thread meanwhile drains the input under the socket's timeout: the short one lets it end even
			// when the peer is idle, so it is kept where such a close has begun.
			int timeout = socket.getSoTimeout();
			socket.setSoTimeout(HANDSHAKE_POLL_MILLIS);
			while (true)
			{
				try
				{
					socket.startHandshake();
					break;
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			if (!socket.isOutputShutdown())
			{
				socket.setSoTimeout(timeout);
			}
		}
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Sends a request and reads its reply.
	 * 
	 * @param request
	 *            the request to send
	 * @return the reply
	 * @exception IOException
	 *                when a i/o error occurs
	 * @exception ExceptionRequestFailed
	 *                when the request cannot be written or the reply is not valid for it
	 */
	public synchronized Adsap2Message performRequest(Adsap2Message request) throws IOException,
			ExceptionRequestFailed
	{
		send(request);
		Adsap2Message reply = Adsap2Message.readMessage(in);
		if (!request.isReplyValid(reply))
		{
			Trace.logError("Adsap2Session", "invalid reply, command " + reply.getCommandId());
			throw new ExceptionRequestFailed();
		}
		return reply;
	}

	/**
	 * Reads one request, hands it to the handler and sends the handler's reply.
	 * 
	 * @param handler
	 *            the handler of the request
	 * @exception IOException
	 *                when a i/o error occurs
	 * @exception ExceptionRequestFailed
	 *                when the request or the reply is bad
	 * @exception ExceptionNotSupported
	 *                when the handler does not support the request
	 */
	public void processRequest(InterfaceAdsap2RequestHandler handler) throws ExceptionRequestFailed,
			ExceptionNotSupported, IOException
	{
		Adsap2Message request = Adsap2Message.readMessage(in);
		Adsap2Message reply = handler.handleRequest(socket.getInetAddress().getHostAddress(), request);
		if (reply == null)
		{
			Trace.logError("Adsap2Session", "no reply to command " + request.getCommandId());
			throw new ExceptionRequestFailed();
		}
		send(reply);
	}

	private void send(Adsap2Message message) throws IOException, ExceptionRequestFailed
	{
		byte[] data = message.toByteArray();
		if (data == null)
		{
			Trace.logError("Adsap2Session", "cannot write command " + message.getCommandId());
			throw new ExceptionRequestFailed();
		}
		out.write(data);
		out.flush();
	}
}
