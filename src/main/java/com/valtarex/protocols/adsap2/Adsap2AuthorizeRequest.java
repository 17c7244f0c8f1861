package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class implements the ADSAP2 authorize request message, in three forms: a certificate; a user name, public key
 * and password; a user name, password and account type. The last two carry a list of target types.
 */
public class Adsap2AuthorizeRequest extends Adsap2Message
{
	/**
	 * Creates an Adsap2AuthorizeRequest object.
	 * 
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2AuthorizeRequest(Vector messageFields)
	{
		super(4, messageFields);
	}

	public X509Certificate getCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}

	public String getUsername() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(2);
	}

	public PublicKey getPublicKey() throws ExceptionRequestFailed
	{
		return getFieldDataPublicKey(3);
	}

	public String getPassword() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(4);
	}

	public String getAccountType() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(5);
	}

	/**
	 * Gets the target types.
	 * 
	 * @return the target types
	 * @exception ExceptionRequestFailed
	 *                when a field is not found
	 */
	public String[] getTargetTypes() throws ExceptionRequestFailed
	{
		String[] targetTypes = new String[getFieldDataShort(6)];
		for (int i = 0; i < targetTypes.length; i++)
		{
			targetTypes[i] = getFieldDataUTF(7 + i);
		}
		return targetTypes;
	}

	/**
	 * Checks if this message is valid.
	 * 
	 * @return true if the message holds a certificate or a user name and password, false otherwise
	 */
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1) && !(isFieldAvailable(2) && isFieldAvailable(4)))
		{
			Trace.logError("Adsap2AuthorizeRequest", "neither certificate nor user name and password");
			return false;
		}
		return true;
	}

	/**
	 * Checks if the given message is a valid reply to this request.
	 * 
	 * @param reply
	 *            the message to check
	 * @return true if the message is a valid authorize reply, false otherwise
	 */
	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		if (reply == null || reply.getCommandId() != 132)
		{
			Trace.logError("Adsap2AuthorizeRequest", "not an authorize reply");
			return false;
		}
		return reply.isValid();
	}

	/**
	 * Creates an authorize request for the user of a certificate.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate certificate)
			throws ExceptionRequestFailed
	{
		if (certificate == null)
		{
			Trace.logError("Adsap2AuthorizeRequest", "no certificate");
			throw new ExceptionRequestFailed();
		}
		Vector messageFields = new Vector();
		messageFields.add(MessageField.createMessageFieldX509Cert(1, certificate));
		return new Adsap2AuthorizeRequest(messageFields);
	}

	/**
	 * Creates an authorize request for a user name, public key and password.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey,
			String password, String[] targetTypes) throws ExceptionRequestFailed
	{
		Vector messageFields = new Vector();
		messageFields.add(MessageField.createMessageFieldUTF(2, username));
		messageFields.add(MessageField.createMessageFieldPublicKey(3, publicKey));
		messageFields.add(MessageField.createMessageFieldUTF(4, password));
		addTargetTypes(messageFields, targetTypes);
		return new Adsap2AuthorizeRequest(messageFields);
	}

	/**
	 * Creates an authorize request for a user name, password and account type.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, String password,
			String accountType, String[] targetTypes) throws ExceptionRequestFailed
	{
		Vector messageFields = new Vector();
		messageFields.add(MessageField.createMessageFieldUTF(2, username));
		messageFields.add(MessageField.createMessageFieldUTF(4, password));
		messageFields.add(MessageField.createMessageFieldUTF(5, accountType));
		addTargetTypes(messageFields, targetTypes);
		return new Adsap2AuthorizeRequest(messageFields);
	}

	private static void addTargetTypes(Vector messageFields, String[] targetTypes) throws ExceptionRequestFailed
	{
		int count = targetTypes == null ? 0 : targetTypes.length;
		messageFields.add(MessageField.createMessageFieldShort(6, count));
		for (int i = 0; i < count; i++)
		{
			messageFields.add(MessageField.createMessageFieldUTF(7 + i, targetTypes[i]));
		}
	}
}
