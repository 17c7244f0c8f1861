package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Implemented by the caller of an Adsap2Server to serve the requests of its clients.
 */
public interface InterfaceAdsap2RequestHandler
{
	/**
	 * Gets the certificates trusted for the client of a connection.
	 * 
	 * @param connectionId
	 *            id of the connection (the client's address)
	 * @return the trusted certificates
	 */
	X509Certificate[] getCertificates(String connectionId);

	/**
	 * Handles one request and gives the reply to send.
	 * 
	 * @param connectionId
	 *            id of the connection (the client's address)
	 * @param request
	 *            the request received
	 * @return the reply to send back
	 * @exception ExceptionRequestFailed
	 *                when the request is bad
	 * @exception ExceptionNotSupported
	 *                when the request is not supported
	 */
	Adsap2Message handleRequest(String connectionId, Adsap2Message request) throws ExceptionRequestFailed,
			ExceptionNotSupported;

	/**
	 * Called once the server has stopped.
	 */
	void serverStopped();
}
