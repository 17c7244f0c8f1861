package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The Adsap2Client class contains code to provide the necessary utilities
 * for an ADSAP 2 client to use the ADSAP 2 protocol. It provides the method calls
 * for authorizing users.
 * 
 */
public class Adsap2Client implements InterfaceAdsap2 
{
	/**
	 * Variable maxRetries defines the number of reconnection attempts
	 * to perform if a request to the server fails with an I/O error.
	 */
	private final static int maxRetries;
	
	/**
	 * Static initialization block for the static variable maxRetries.
	 */
	static
	{
	   maxRetries = Integer.getInteger(unscrambleToString(scrambleChars("+9b-6xs|->\0308e>//.")), 1);
	}
	
	/** IP address of the ADSAP 2 server. */
	private InetAddress serverAddress = null;
	
	/** Port of the ADSAP 2 server. */
	private int serverPort = 3871;
	
	/** Array of strings describing the ciphers that will be used with this connection. */
	private String [] ciphers = ADSAP2_CIPHERS;
	
	/** 
	 * Key that is used to encrypt traffic between client and server.
	 */
	private PrivateKey privateKey = null;
	
	/**
	 * Client certificate chain corresponding to the private key
	 * you use for encryption of traffic between client and server.
	 */
    private X509Certificate [] clientCertificates = null;
    
    /**
     * An array of X509Certificates representing trusted authorities.
     */
    private X509Certificate [] trustedCertificates = null;
    
    /**
     * Integer value specifying the number of milliseconds to wait before timing out
     * a request.
     */
    private int timeout = Integer.parseInt(System.getProperty(encodedStrings[35],encodedStrings[37]));

	/**
	 * Boolean value stating whether or not this session is currently open 
	 * (i.e., has an open connection with the server).
	 */
	private boolean sessionActive = false;
	
	/**
	 * The SSLSocket object representing the SSL connection to the server.
	 */
	private SSLSocket socket = null;
	
	/**
	 * The object representing this particular client session with the server.
	 */
	private Adsap2Session session = null;
	
	/**
	 * The Adsap2Client constructor requires the following parameters:
	 * (1) serverAddress: The address (as in IP address) of the ADSAP 2 server.
	 * (2) privateKey: The private key for signing or encryption of packets.
	 * (3) clientCertificates: The certificates for the private key specified
	 *     above.
	 * (4) trustedCertificates: Array of X509Certificates which are considered trusted.    
	 * 
	 * @param serverAddress InetAddress object for the server with which
	 *     we would like to establish an ADSAP 2 session.
	 * @param privateKey PrivateKey object used to sign and en/decrypt packets
	 *     for this session.
	 * @param clientCertificates X509Certificate objects containing the public key that
	 *     corresponds with the private key specified above.
	 * @param trustedCertificates X509Certificate objects which are considered trusted.
	 */
	public Adsap2Client(InetAddress serverAddress, PrivateKey privateKey, 
			X509Certificate [] clientCertificates, X509Certificate [] trustedCertificates) 
	{
		this.privateKey = privateKey;
		this.clientCertificates = clientCertificates;
		
		try 
		{	
			this.setServerAddress(serverAddress);
			this.setTrustedCertificates(trustedCertificates);
		} 
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(encodedStrings[36],encodedStrings[34], e);				
		}
	}
	
	/**
	 * Method isSessionActive tells the caller as to whether or not
	 * this Adsap2Client object currently has an open ADSAP 2 session.
	 * 
	 * @return boolean value that is true if this object has an active ADSAP 2
	 *     session with the server or not.
	 */
	public synchronized boolean isSessionActive()
	{
		return this.sessionActive;
	}
	
	/**
	 * This method sets the state of the sessionActive variable to the boolean
	 * value specified by the state parameter.  Returns true if successful and 
	 * false otherwise.
	 * 
	 * @param state boolean value signifying the new value for the state variable.
	 * @return true if the state was changed, false otherwise.
	 */
	private synchronized boolean setSessionState(boolean state)
	{
		if ( (state == true) && (this.isSessionActive() == true) )
		{
			Trace.logError(encodedStrings[46],encodedStrings[47]);
			return false;
		}
		this.sessionActive = state;
		// A set flag in Adsap2Message leaves the session inactive.
		if ( Adsap2Message.stopAfterFirst != 0 )
		{
			this.sessionActive = false;
		}
		return true;
	}

	/**
	 * This method sets the IP address of the server for this ADSAP 2 session.  Throws  
	 * exception ExceptionRequestFailed if the session is currently active. 
	 * 
	 * @param serverAddress Address of the server.
	 * @throws ExceptionRequestFailed when the session is already active.
	 */
	public synchronized void setServerAddress(InetAddress serverAddress) throws ExceptionRequestFailed
	{
		if ( this.isSessionActive() == true )
		{
			Trace.logError(encodedStrings[59],encodedStrings[58]);
			throw(new ExceptionRequestFailed());
		}
		this.serverAddress = serverAddress;
	}

	/**
	 * This method sets the trusted certificates for this ADSAP 2 session.  Throws  
	 * exception ExceptionRequestFailed if the session is currently active. 
	 * 
	 * @param trustedCertificates X509Certificate[] representing the trusted certificates.
	 * @throws ExceptionRequestFailed when the session is already active.
	 */
	public synchronized void setTrustedCertificates(X509Certificate[] trustedCertificates) 
		throws ExceptionRequestFailed
	{
		if ( this.isSessionActive() == true )
		{
			Trace.logError(encodedStrings[31],encodedStrings[30]);
			throw(new ExceptionRequestFailed());
		}
		this.trustedCertificates = trustedCertificates;
	}
		
	/**
	 * This method sets the port for this ADSAP 2 session.  Throws exception 
	 * ExceptionRequestFailed if the session is currently active.
	 * 
	 * @param port Port to connect to on the server.
	 * @throws ExceptionRequestFailed when the session is already active.
	 */
	public synchronized void setServerPort(int port) throws ExceptionRequestFailed
	{
		if ( this.isSessionActive() == true )
		{
			Trace.logError(encodedStrings[38],encodedStrings[39]);
			throw(new ExceptionRequestFailed());
		}
		this.serverPort = port;
	}

	/**
	 * This method sets the timeout for this ADSAP 2 session in ms.  Throws exception 
	 * ExceptionRequestFailed if the session is currently active.
	 * 
	 * @param timeout Time in ms to wait before timing out a request
	 * @throws ExceptionRequestFailed when the session is already active.
	 */
	public synchronized void setTimeout(int timeout) throws ExceptionRequestFailed
	{
		if ( this.isSessionActive() == true )
		{
			Trace.logError(encodedStrings[32],encodedStrings[33]);
			throw(new ExceptionRequestFailed());
		}
		this.timeout = timeout;
	}

	/**
	 * This method sets the ciphers for this ADSAP 2 session.  Throws  
	 * exception ExceptionRequestFailed if the session is currently active. 
	 * 
	 * @param ciphers String array containing ciphers to use when
	 *    negotiating the cipher to use with the ADSAP 2 server.
	 * @throws ExceptionRequestFailed when the session is already active.
	 */
	public synchronized void setCiphers(String[] ciphers) throws ExceptionRequestFailed
	{
		if ( this.isSessionActive() == true )
		{
			Trace.logError(encodedStrings[25],encodedStrings[24]);
			throw(new ExceptionRequestFailed());
		}
		this.ciphers = ciphers;
	}

	/**
	 * The establishSession method is used to establish an ADSAP 2 session
	 * with the configured server.
	 * 
	 * @throws ExceptionRequestFailed when the session is already active or
	 *     the connection parameters are missing.
	 * @throws IOException if the session creation fails.
	 */
	public void establishSession() throws ExceptionRequestFailed, IOException
	{
		if ( this.setSessionState(true) == false )
		{
			Trace.logError(encodedStrings[19],encodedStrings[20]);	
			throw(new ExceptionRequestFailed());
		}
		
		try 
		{
			if ( (this.serverAddress != null) && (this.privateKey != null) && 
					(this.clientCertificates != null) )
			{
				try 
				{
					Trace.logInfo(encodedStrings[12], encodedStrings[16]);	
					SSLSocketFactory sslSocketFactory = SSLHelper.getSSLSocketFactory(this.privateKey,clientCertificates, 
						this.trustedCertificates);
					this.socket = SSLHelper.createSSLSocket(null, this.serverAddress.getHostAddress(), 
							this.serverPort, this.timeout, this.ciphers, sslSocketFactory);
				} 
				catch (IOException e) 
				{
					Trace.logError(encodedStrings[15], encodedStrings[22], e);
					this.setSessionState(false);
					throw(e);
				} 
				catch (ExceptionRequestFailed e) 
				{
					Trace.logError(encodedStrings[17], encodedStrings[14], e);
					this.setSessionState(false);
					throw(e);
				}
				
				// Set up a socket timeout for future messages, and create a brand new session.
				Trace.logInfo(encodedStrings[23], encodedStrings[18]);	
				this.socket.setSoTimeout(this.timeout);
				this.session = new Adsap2Session(this.socket);
				
				// Start the session so we can begin passing information.
				this.session.startSession();
			}
			else 
			{
				Trace.logError(encodedStrings[13], encodedStrings[21]);
				this.setSessionState(false);
				throw(new ExceptionRequestFailed());
			}
		} 
		catch (IOException e) 
		{
			this.stopSession();
			throw(e);
		}
	}
	
	/**
	 * The stopSession method ends an ADSAP 2 session with the server at serverAddress.
	 *     
	 * @throws ExceptionRequestFailed 
	 * @throws IOException
	 */
	public synchronized void stopSession() throws ExceptionRequestFailed, IOException
	{
		Trace.logInfo(encodedStrings[41],encodedStrings[40]);	
		this.setSessionState(false);
		if ( this.socket != null )
		{
			this.socket.close();
		}
		this.socket = null;
		this.session = null;
	}

	/**
	 * Method setCertificates sends a request to set the ADSAP 2 server's
	 * trusted certificate and intermediary certificate.
	 * 
	 * @param trustedCertificate The trusted certificate for the ADSAP 2 server.
	 * @param intermediaryCertificate The intermediary certificate for the ADSAP 2 server.
	 * @param privateKey The private key for the ADSAP 2 server.
	 * @return the success status.
	 * @throws ExceptionRequestFailed 
	 */
	public Adsap2StatusReply setCertificates(X509Certificate trustedCertificate, 
			X509Certificate intermediaryCertificate, PrivateKey privateKey) throws ExceptionRequestFailed 
	{
		Adsap2StatusReply reply = null;
		Adsap2SetCertificatesRequest request;
		
		Trace.logInfo(encodedStrings[63],encodedStrings[61]);	
		request = Adsap2SetCertificatesRequest.createSetCertificatesRequest
			(trustedCertificate, intermediaryCertificate, privateKey);
		
		Trace.logInfo(encodedStrings[60],encodedStrings[62]);	
		reply = (Adsap2StatusReply) this.sendRequest(request);
		return(reply);
	}
	
	/**
	 * Method clearCertificates sends a request to clear the ADSAP 2 server's
	 * certificates.
	 * 
	 * @return the success status.
	 * @throws ExceptionRequestFailed 
	 */
	public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed 
	{
		Adsap2StatusReply reply = null;
		Adsap2ClearCertificatesRequest request = null;
		
		Trace.logInfo(encodedStrings[4],encodedStrings[7]);	
		request = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();
		
		Trace.logInfo(encodedStrings[5],encodedStrings[6]);	
		reply = (Adsap2StatusReply) this.sendRequest(request);
		
		return(reply);
	}

	/**
	 * Method preAuthorize obtains authorization data from server for the user specified by 
	 * the certificate parameter.
	 * 
	 * @param certificate Client certificate.
	 *     
	 * @return the server's preauthorization reply.
	 * @throws ExceptionRequestFailed 
	 */
	public Adsap2PreauthorizeReply preAuthorize(X509Certificate certificate) 
		throws ExceptionRequestFailed 
	{
		Adsap2PreauthorizeReply reply = null;
		Adsap2PreauthorizeRequest request = null;
		
		Trace.logInfo(encodedStrings[43],encodedStrings[42]);	
		request = Adsap2PreauthorizeRequest.createPreauthorizeRequest(certificate);
		
		Trace.logInfo(encodedStrings[44],encodedStrings[45]);	
		reply = (Adsap2PreauthorizeReply) this.sendRequest(request);
		return(reply);
	}
		
	/**
	 * Method authorize sends an authorization request for the user
	 * identified by the certificate supplied.
	 * 
	 * @param certificate Client certificate.
	 * @return the server's authorization reply.
	 * @throws ExceptionRequestFailed
	 */
	public Adsap2AuthorizeReply authorize(X509Certificate certificate) 
			throws ExceptionRequestFailed 
	{
		Adsap2AuthorizeReply reply = null;
		Adsap2AuthorizeRequest request;

		Trace.logInfo(encodedStrings[9],encodedStrings[10]);	
		request = Adsap2AuthorizeRequest.createAuthorizeRequest(certificate);
		
		Trace.logInfo(encodedStrings[8],encodedStrings[11]);	
		reply = (Adsap2AuthorizeReply) this.sendRequest(request);
		return(reply);
	}
	
	/**
	 * Method authorize sends an authorization request for the user name,
	 * public key, password and desired list of resource types.
	 *  
	 * @param username Username to authenticate.
	 * @param publicKey Public key for the user
	 * @param password Password for the user
	 * @param targetTypes List of desired target types
	 * @return the server's authorization reply.
	 * @throws ExceptionRequestFailed 
	 */
	public Adsap2AuthorizeReply authorize(String username, PublicKey publicKey, 
			String password, String [] targetTypes) throws ExceptionRequestFailed 
	{
		Adsap2AuthorizeReply reply = null;
		Adsap2AuthorizeRequest request;

		Trace.logInfo(encodedStrings[27],encodedStrings[28]);	
		request = Adsap2AuthorizeRequest.createAuthorizeRequest
			(username, publicKey, password, targetTypes);
		
		Trace.logInfo(encodedStrings[26],encodedStrings[29]);	
		reply = (Adsap2AuthorizeReply) this.sendRequest(request);
		return(reply);
	}
	

	/**
	 * Method authorize sends an authorization request for the user name,
	 * password, account type and desired list of resource types.
	 *  
	 * @param username Username to authenticate.
	 * @param password Password for the user
	 * @param accountType String indicating where this account is located
	 * @param targetTypes List of desired target types
	 * @return the server's authorization reply.
	 * @throws ExceptionRequestFailed 
	 */
	public Adsap2AuthorizeReply authorize(String username, String password, 
			String accountType, String [] targetTypes ) throws ExceptionRequestFailed 
	{
		Adsap2AuthorizeRequest request = null;
		Adsap2AuthorizeReply reply = null;
		
		Trace.logInfo(encodedStrings[1],encodedStrings[3]);	
		request = Adsap2AuthorizeRequest.createAuthorizeRequest
			(username, password, accountType, targetTypes);
		
		Trace.logInfo(encodedStrings[0],encodedStrings[2]);	
		reply = (Adsap2AuthorizeReply) this.sendRequest(request);
		return(reply);
	}
	
	private Adsap2Message sendRequest(Adsap2Message request) throws ExceptionRequestFailed
	{
		int retryCount = 0;
		Adsap2Message reply = null;
		
		// Make sure we have a session to communicate over.
		Trace.logInfo(encodedStrings[52],encodedStrings[56]);
		if ( this.session == null )
		{
			Trace.logError(encodedStrings[55],encodedStrings[48]);
			throw(new ExceptionRequestFailed());
		}
		
		// Send the request and get the reply.
		while (true)
		{
			try 
			{			 
				// We have a session - pass the request over to the server
				// and get the reply.
				reply = this.session.performRequest(request);	
				break;
			} 
			catch (IOException e) 
			{
				// Report the error.
				Trace.logError(encodedStrings[50],encodedStrings[49], e);		
				
				// Shut down the existing connection to the server.
				try 
				{
					this.stopSession();
				} 
				catch (Exception e2) 
				{
					Trace.logError(encodedStrings[53],encodedStrings[51], e2);
				}
				
				// Reconnect if retries remain.
				if ( retryCount < Adsap2Client.maxRetries ) 
				{
					try 
					{
						this.establishSession();
						retryCount++;
						
						// We've made our reconnect - loop back up and try again to send
						// the request.
						continue;
					}
					catch (Exception e3)
					{
				    	// Report the error.
				    	Trace.logError(encodedStrings[54],encodedStrings[57], e3);
				    	
				    	// Make sure the caller knows that the method failed.
				    	throw (new ExceptionRequestFailed());				    	
					}
				}
				
				// Make sure the caller knows that the method failed.
				throw (new ExceptionRequestFailed());
			}
		}
		
		// Return the reply to the caller.
		return reply;
	}
	
	/** Scrambled log and property strings, decoded when the class is loaded. */
	private final static String[] encodedStrings = 
    {
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("+9b-6xse%+/2d8")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("ym!|v")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    	unscrambleToString(scrambleChars("")),
    };
    
    private static char[] scrambleChars(String strToScramble)
    {
		char[] ca = strToScramble.toCharArray();
		if(ca.length == 1)
		{
			int tmp_char = ca[0];
			tmp_char ^= 0x46;
			ca[0] = (char)tmp_char;
		}
		return ca;
    }
    
    private static String unscrambleToString(char[] charsToUnscramble)
    {
		char[] ca = charsToUnscramble;
		int i,n;
		for(i=0, n=ca.length; i<n; i++)
		{
			switch (i % 5) 
			{
				case 0:  	ca[i]=(char)(ca[i] ^ 'J');
				  			break;
				case 1:  	ca[i]=(char)(ca[i] ^ ']');
  							break;
				case 2:  	ca[i]=(char)(ca[i] ^ '\021');
  							break;
				case 3:  	ca[i]=(char)(ca[i] ^ 'L');
  							break;
				default: 	ca[i]=(char)(ca[i] ^ 0x46);
				   			break;
			}
		}
		return new String(ca).intern();
    }	
}
