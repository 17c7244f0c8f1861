package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * This class implements the ADSAP2 replies that carry a status: the set certificates reply (129), the clear
 * certificates reply (130) and, through its subclasses, the preauthorize and authorize replies.
 */
public class Adsap2StatusReply extends Adsap2Message
{
	/**
	 * Creates an Adsap2StatusReply object.
	 * 
	 * @param commandIdentifier
	 *            the command identifier of the reply
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2StatusReply(int commandIdentifier, Vector messageFields)
	{
		super(commandIdentifier, messageFields);
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 * @exception ExceptionRequestFailed
	 *                when the field is not found
	 */
	public int getStatus() throws ExceptionRequestFailed
	{
		return getFieldDataShort(1);
	}

	/**
	 * Checks if this message is valid.
	 * 
	 * @return true if the message holds a status, false otherwise
	 */
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1))
		{
			Trace.logError("Adsap2StatusReply", "no status in reply " + getCommandId());
			return false;
		}
		return true;
	}

	/**
	 * Creates the fields of a status reply.
	 */
	static Vector createStatusFields(int status) throws ExceptionRequestFailed
	{
		Vector messageFields = new Vector();
		messageFields.add(MessageField.createMessageFieldShort(1, status));
		return messageFields;
	}

	/**
	 * Creates a reply to a set certificates request.
	 * 
	 * @param status
	 *            the status
	 * @return the reply
	 */
	public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(129, createStatusFields(status));
	}

	/**
	 * Creates a reply to a clear certificates request.
	 * 
	 * @param status
	 *            the status
	 * @return the reply
	 */
	public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(130, createStatusFields(status));
	}
}
