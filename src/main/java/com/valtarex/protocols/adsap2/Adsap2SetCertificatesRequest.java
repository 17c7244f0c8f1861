package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class implements the ADSAP2 set certificates request message: the server's trusted certificate, intermediary
 * certificate and private key.
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message
{
	/**
	 * Creates an Adsap2SetCertificatesRequest object.
	 * 
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2SetCertificatesRequest(Vector messageFields)
	{
		super(1, messageFields);
	}

	/**
	 * Gets the trusted certificate.
	 * 
	 * @return the certificate
	 * @exception ExceptionRequestFailed
	 *                when the field is not found
	 */
	public X509Certificate getTrustedCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}

	/**
	 * Gets the intermediary certificate.
	 * 
	 * @return the certificate
	 * @exception ExceptionRequestFailed
	 *                when the field is not found
	 */
	public X509Certificate getIntermediaryCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}

	/**
	 * Gets the private key.
	 * 
	 * @return the private key
	 * @exception ExceptionRequestFailed
	 *                when the field is not found
	 */
	public PrivateKey getPrivateKey() throws ExceptionRequestFailed
	{
		return getFieldDataPrivateKey(3);
	}

	/**
	 * Checks if this message is valid.
	 * 
	 * @return true if the message holds both certificates and the key, false otherwise
	 */
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1) || !isFieldAvailable(2) || !isFieldAvailable(3))
		{
			Trace.logError("Adsap2SetCertificatesRequest", "missing field");
			return false;
		}
		return true;
	}

	/**
	 * Checks if the given message is a valid reply to this request.
	 * 
	 * @param reply
	 *            the message to check
	 * @return true if the message is a valid set certificates reply, false otherwise
	 */
	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		if (reply == null || reply.getCommandId() != 129)
		{
			Trace.logError("Adsap2SetCertificatesRequest", "not a set certificates reply");
			return false;
		}
		return reply.isValid();
	}

	/**
	 * Creates an Adsap2SetCertificatesRequest object.
	 * 
	 * @return the Adsap2SetCertificatesRequest object
	 * @exception ExceptionRequestFailed
	 *                when an argument is missing or cannot be converted
	 */
	public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate trustedCertificate,
			X509Certificate intermediaryCertificate, PrivateKey privateKey) throws ExceptionRequestFailed
	{
		if (trustedCertificate == null || intermediaryCertificate == null || privateKey == null)
		{
			Trace.logError("Adsap2SetCertificatesRequest", "missing argument");
			throw new ExceptionRequestFailed();
		}

		Vector messageFields = new Vector();
		messageFields.add(MessageField.createMessageFieldX509Cert(1, trustedCertificate));
		messageFields.add(MessageField.createMessageFieldX509Cert(2, intermediaryCertificate));
		messageFields.add(MessageField.createMessageFieldPrivateKey(3, privateKey));

		return new Adsap2SetCertificatesRequest(messageFields);
	}
}
