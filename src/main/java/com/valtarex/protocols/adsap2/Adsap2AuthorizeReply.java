package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * This class implements the ADSAP2 authorize reply message.
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
	/**
	 * Creates an Adsap2AuthorizeReply object.
	 * 
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2AuthorizeReply(Vector messageFields)
	{
		super(132, messageFields);
	}

	/**
	 * Creates an authorize reply.
	 * 
	 * @param status
	 *            the status
	 * @return the reply
	 */
	public static Adsap2AuthorizeReply createAuthorizeReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2AuthorizeReply(createStatusFields(status));
	}
}
