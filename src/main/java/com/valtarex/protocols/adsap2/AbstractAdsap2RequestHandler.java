package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Abstract implementation of the {@link com.valtarex.protocols.adsap2.InterfaceAdsap2RequestHandler}
 * as a starting point to higher level handlers. Provides a framework for general incoming messages.
 * 
 */
public abstract class AbstractAdsap2RequestHandler implements
	InterfaceAdsap2RequestHandler
{
    

    /**
     * Returns the certificate chain for a connection. This default implementation has none.
     * 
     * @param connectionId 
     *            id of the connection
     * 
     * @return {@code null}
     */
    @Override
    public X509Certificate[] getCertificates(String connectionId)
    {
	return null;
    }
    
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void serverStopped()
    {
	Trace.logInfo(handlerStrings[1], handlerStrings[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Adsap2Message handleRequest(String connectionId,
	    Adsap2Message request) throws ExceptionRequestFailed,
	    ExceptionNotSupported
    {
	if (request == null)
	{
	    Trace.logError(handlerStrings[2], handlerStrings[6]); //$NON-NLS-1$
	    throw new ExceptionRequestFailed();
	}

	if (!request.isValid())
	{
	    Trace.logError(handlerStrings[7], handlerStrings[4]); //$NON-NLS-1$
	    throw new ExceptionRequestFailed();
	}
		
	Adsap2StatusReply reply = null;
	switch (request.getCommandId())
	{
	case 1:
	    reply = handleSetCertificatesRequest(connectionId,
		    (Adsap2SetCertificatesRequest) request);
	    break;
	    
	case 2:
	    reply = handleClearCertificatesRequest(connectionId,
		    (Adsap2ClearCertificatesRequest) request);
	    break;
	    
	case 3:
	    reply = handlePreAuthorizeRequest(connectionId,
		    (Adsap2PreauthorizeRequest) request);
	    break;
	    
	case 4:
	    reply = handleAuthorizeRequest(connectionId,
		    (Adsap2AuthorizeRequest) request);
	    break;
	    
	default:
	    Trace.logError(handlerStrings[3], handlerStrings[5] //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    + request.getCommandId() + ""); //$NON-NLS-1$
	    throw new ExceptionNotSupported();
	}

	return reply;
    }

    /**
     * Handles a {@link com.valtarex.protocols.adsap2.Adsap2SetCertificatesRequest}. This is just a
     * place holder that DOES NOT actually process the request.
     * 
     * @param connectionId
     *            id of the connection
     * @param certsRequest
     *            the request to process
     * @return a status reply to the command
     * @throws ExceptionRequestFailed
     *             exception if the request is bad
     */
    protected Adsap2StatusReply handleSetCertificatesRequest(
	    String connectionId, Adsap2SetCertificatesRequest certsRequest)
		    throws ExceptionRequestFailed
    {
	return Adsap2StatusReply
		.createSetCertificatesReply(256);
    }

    /**
     * Handles a {@link com.valtarex.protocols.adsap2.Adsap2ClearCertificatesRequest}. This is just a
     * place holder that DOES NOT actually process the request.
     * 
     * @param connectionId
     *            id of the connection
     * @param certsRequest
     *            the request to process
     * @return a status reply to the command
     * @throws ExceptionRequestFailed
     *             exception if the request is bad
     */
    protected Adsap2StatusReply handleClearCertificatesRequest(
	    String connectionId, Adsap2ClearCertificatesRequest certsRequest)
		    throws ExceptionRequestFailed
    {
	return Adsap2StatusReply
		.createClearCertificatesReply(256);
    }

    /**
     * Handles a pre-authorize request. This is just a place holder that DOES NOT actually
     * process the request.
     * 
     * @param connectionId
     *            id of the connection
     * @param preauthRequest
     *            the request to process
     * @return a pre-authorize reply to the command
     * @throws ExceptionRequestFailed
     */
    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(
	    String connectionId, Adsap2PreauthorizeRequest preauthRequest)
		    throws ExceptionRequestFailed
    {
	return Adsap2PreauthorizeReply
		.createPreauthorizeReply(256);
    }

    /**
     * Handles an {@link com.valtarex.protocols.adsap2.Adsap2AuthorizeRequest}. This is just a
     * place holder that DOES NOT actually process the request.
     * 
     * @param connectionId
     *            id of the connection
     * @param authRequest
     *            the authorize request
     * @return an authorize reply to the command
     * @throws ExceptionRequestFailed
     *             if the request to processed fails
     */
    protected Adsap2AuthorizeReply handleAuthorizeRequest(String connectionId,
	    Adsap2AuthorizeRequest authRequest) throws ExceptionRequestFailed
    {
	return Adsap2AuthorizeReply
		.createAuthorizeReply(256);
    }
    
    //--------------------------------------------------------------------------
    private static final String[] handlerStrings = {
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")), //$NON-NLS-1$
	xorDecode(toXorChars("")) }; //$NON-NLS-1$
    
    /**
     * Prepares characters for the rolling XOR algorithm
     *
     * @param str
     *                String to process
     *
     * @return Result
     */
    private static char[]
    toXorChars(String str)
    {
	char[] retValue = str.toCharArray();
        if (retValue.length == 1)
	    retValue[0] ^= 0x71;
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
    xorDecode(char[] chStr)
    {
	int size = chStr.length;
	for (int i = 0; i < size; i++)
	{
	    char ch = ((char)(chStr[i] ^ 
		(char)
	    	(
	    	(i%5 == 0) ? 0x5b :
	    	(i%5 == 1) ? 0x28 :
	    	(i%5 == 2) ? 0x43 :
	    	(i%5 == 3) ? 0x46 :
	    	/*default*/  0x71
	        )));
	    chStr[i] = ch;
	}
	return (new String(chStr)).intern();
    }
}
