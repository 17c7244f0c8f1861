package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * An ADSAP2 session over an SSL socket: the client sends requests and reads replies, the server reads requests and
 * sends the replies of its handler.
 */
class Adsap2Session
{
	private SSLSocket socket;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	Adsap2Session(SSLSocket socket)
	{
		this.socket = socket;
	}

	/**
	 * Opens the streams of the session.
	 * 
	 * @exception IOException
	 *                when the socket's streams cannot be opened
	 */
	public void startSession() throws IOException
	{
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
