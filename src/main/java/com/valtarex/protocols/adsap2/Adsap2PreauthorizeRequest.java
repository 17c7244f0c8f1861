package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class implements the behavior of ADSAP2 preauthorize request message.
 */
public class Adsap2PreauthorizeRequest extends Adsap2Message
{
	private static final String[] encodedStrings = {
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	/**
	 * Creates an Adsap2PreauthorizeRequest object.
	 * 
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2PreauthorizeRequest(Vector messageFields)
	{
		super(3, messageFields);
	}

	/**
	 * Gets the session certificate object.
	 * 
	 * @return certificate
	 * @exception ExceptionRequestFailed
	 *                when the field is not found
	 */
	public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}

	/**
	 * Checks if this message is valid.
	 * 
	 * @return true if the message is valid, false otherwise
	 */
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1))
		{
			Trace.logError(encodedStrings[3], encodedStrings[2]); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Checks if the given message is a valid reply to this request.
	 * 
	 * @param request
	 *            the message to check
	 * @return true if the message is a valid preauthorize reply, false otherwise
	 */
	@Override
	public boolean isReplyValid(Adsap2Message request)
	{
		Trace.logInfo(encodedStrings[6], encodedStrings[8]); //$NON-NLS-1$

		if (request == null)
		{
			Trace.logError(encodedStrings[4], encodedStrings[5]); //$NON-NLS-1$
			return false;
		}

		if (request.getCommandId() != 131)
		{
			Trace.logError(encodedStrings[7], encodedStrings[9]
					+ request.getCommandId() + ""); //$NON-NLS-1$
			return false;
		}

		return request.isValid();
	}

	/**
	 * Creates a Adsap2PreauthorizeRequest object.
	 * 
	 * @return the Adsap2PreauthorizeRequest object
	 */
	public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate certificate)
			throws ExceptionRequestFailed
	{
		if (certificate == null)
		{
			Trace.logError(encodedStrings[0], encodedStrings[1]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}

		Vector messageFields = new Vector();

		messageFields.add(MessageField.createMessageFieldX509Cert(
				1, certificate));

		return new Adsap2PreauthorizeRequest(messageFields);
	}

	// unmask strings
	private static char[] decodeChars(String string){
		char[] data = string.toCharArray();
		if (data.length == 1)
		{
			data[0] ^= 0x31;
		}
		return data;
	}

	private static String decodeString(char[] data){
		for (int i = 0, l = data.length ; l>i ; i ++){
			int key;
			switch (i % 5)
			{
				case 0:
					key = 76;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 49;
					break;
			}
			data[i] = (char) (data[i] ^ key);
		}
		return new String(data).intern();
	}
}
