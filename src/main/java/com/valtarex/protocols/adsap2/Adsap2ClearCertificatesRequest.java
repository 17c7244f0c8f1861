package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

/**
 * Simple message that allows to clear the certificates used for client authorization.
 * 
 */
public class Adsap2ClearCertificatesRequest extends Adsap2Message
{

    /**
     * Constructor to use when deserializing requests.
     * 
     * @param msgFields
     *            fields to populate the message
     */
    protected Adsap2ClearCertificatesRequest(Vector msgFields)
    {
	super(2, msgFields);
    }
    
    /**
     * Constructor to use when creating a fresh message.
     */
    protected Adsap2ClearCertificatesRequest()
    {
	super(2, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid()
    {
	if (getNumberOfFields() > 0)
	{
	    Trace.logError(clearRequestStrings[6], clearRequestStrings[7]); //$NON-NLS-1$
	    return false;
	}

	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
	Trace.logInfo(clearRequestStrings[2], clearRequestStrings[5]); //$NON-NLS-1$

	if (reply == null)
	{
	    Trace.logError(clearRequestStrings[3], clearRequestStrings[0]);
	    return false;
	}

	if (reply.getCommandId() != 130)
	{
	    Trace.logError(clearRequestStrings[4], clearRequestStrings[1] //$NON-NLS-1$ //$NON-NLS-2$
		    + reply.getCommandId() + ""); //$NON-NLS-1$ 
	    return false;
	}

	return reply.isValid();
    }

    /**
     * Creates a clear certificates request, use to create a fresh message to be sent to a server.
     * 
     * @return the created clear certificates request
     */
    public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
    {
	return new Adsap2ClearCertificatesRequest();
    }
    
    
    //--------------------------------------------------------------------------
    
    private static final String[] clearRequestStrings = {
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")), //$NON-NLS-1$
	decodeString(decodeChars("")) }; //$NON-NLS-1$
    
	/**
     * Prepares characters for the rolling XOR algorithm
     *
     * @param str
     *                String to process
     *
     * @return Result
     */
    private static char[]
    decodeChars(String str)
    {
	char[] retValue = str.toCharArray();
        if (retValue.length == 1)
	    retValue[0] ^= 0x45;
	return retValue;
    }

    /**
     * Rolling XOR decoder
     *
     * @param chStr
     *                String to process
     *
     * @return Result
     */
    private static String
    decodeString(char[] chStr)
    {
	int size = chStr.length;
	for (int i = 0; i < size; i++)
	{
	    char ch = ((char)(chStr[i] ^ 
		(char)
	    	(
	    	(i%5 == 0) ? 0x66 :
	    	(i%5 == 1) ? 0x07 :
	    	(i%5 == 2) ? 0x41 :
	    	(i%5 == 3) ? 0x2A :
	    	/*default*/  0x45
	        )));
	    chStr[i] = ch;
	}
	return (new String(chStr)).intern();
    }
}
