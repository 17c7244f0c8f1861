package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * This class implements the ADSAP2 preauthorize reply message.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
	/**
	 * Creates an Adsap2PreauthorizeReply object.
	 * 
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2PreauthorizeReply(Vector messageFields)
	{
		super(131, messageFields);
	}

	/**
	 * Creates a preauthorize reply.
	 * 
	 * @param status
	 *            the status
	 * @return the reply
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2PreauthorizeReply(createStatusFields(status));
	}
}
