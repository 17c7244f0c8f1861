package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

/** Handles SNMP requests and the accompanying responses.  It starts two threads, one of which
    receives SNMP GetResponse messages and the other of which sends the SNMP requests.  When a
    request is sent, the request() method waits for the corresponding response to be received,
    which means request() blocks.

    This thread takes the responses from the SnmpResponseReceiver, matches them to the waiting
    requests and wakes up the tasks that called request().  The waiting is managed by
    wait()/notify() on the request object. */

class SnmpClient extends ThreadContinuous {
    BlockingQueue requestQueue;
    SnmpRequestSender requestSender;
    SnmpResponseReceiver responseReceiver;

    private static final String[] lookupStrings = {
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars("")),
					 decodeChars(encodeChars(""))
    };

    private SnmpClient()
    throws SocketException
    {
	super(0);
	ThreadSnmpService.setSocket(new DatagramSocket());
	requestQueue = new BlockingQueue();
	requestSender = new SnmpRequestSender();
	requestSender.setPriority(Thread.MIN_PRIORITY);
        requestSender.setDaemon(true);
        requestSender.setName(lookupStrings[29]);
        requestSender.start();
        responseReceiver = new SnmpResponseReceiver();
        responseReceiver.setPriority(Thread.MIN_PRIORITY);
        responseReceiver.setDaemon(true);
        responseReceiver.setName(lookupStrings[26]);
        responseReceiver.start();
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
        setName(lookupStrings[27]);
        start();
        Trace.logInfo(lookupStrings[28], lookupStrings[30]);
    }

    protected void performTask()
    {
	try
	{
	    Assert.isNotEventDispatchThread();
            GetResponse response = responseReceiver.remove();
	    Trace.logInfo(lookupStrings[21], lookupStrings[24] +
                        response.getRequestId() + lookupStrings[25]);
	    dispatchResponse(response);
        }
        catch (ExceptionNoValue e) {}
        catch (InterruptedException e)
        {
	    Trace.logError(lookupStrings[22],
			   lookupStrings[23]);
	}
    }

    /** Associates the response with the original request. */
    private void dispatchResponse(GetResponse response)
    {
	boolean stopFlag = AbstractMibAccess.stopFlag;
	synchronized (requestQueue)
	{
	    for (int i = 0; i < requestQueue.size(); i++)
	    {
		SnmpRequest request = (SnmpRequest)requestQueue.elementAt(i);
		if (request.getRequestId() == response.getRequestId())
		{
		    synchronized (request)
		    {
			// matches waiting request to given response.
			request.setResponse(response);
			// wakes up thread waiting for response.
			request.notify();
		    }
		    break;
		}
		if (stopFlag)
		{
		    break;
		}
	    }
	}
    }

    /** Called when a message needs to be sent to a remote SNMP capable device.
	The method blocks.  If no response arrives after the maximum number of retries,
	the error status is set and false is returned. */
    public boolean request(SnmpRequest request)
    {
	Assert.isNotEventDispatchThread();
	requestQueue.add(request);

	int sendNum = 0;
	do
	{
	    if (sendNum > 0)
	    {
		Trace.logInfo(lookupStrings[0],
			      lookupStrings[13] +
			      request.getRequestId() + lookupStrings[9] +
			      sendNum);
	    }
	    requestSender.addRequest(request);

	    try
	    {
		synchronized (request)
		{
		    Trace.logInfo(lookupStrings[2],
				  lookupStrings[15] + request.getRequestId());
                    request.wait(request.getTimeout());
		    // The following is true if a response has been assigned.
		    if (request.isResponseAvailable())
		    {
			// no longer an outstanding request.
			requestQueue.removeElement(request);
			Trace.logInfo(lookupStrings[17],
				      lookupStrings[20] + request.getRequestId() + lookupStrings[10] + request.getErrorStatus() + lookupStrings[14] + request.getErrorIndex());
			return true;
		    }
		    // sendNum will be incremented and the request will be retried.
		    Trace.logInfo(lookupStrings[16],
				  lookupStrings[18] + request.getRequestId() + lookupStrings[4]);
		}
	    }
	    catch (InterruptedException e)
	    {
		Trace.logError(lookupStrings[1],
			       lookupStrings[19]);
		Thread.currentThread().interrupt();
		break;
	    }
	    catch (IllegalArgumentException e)
	    {
		// this should not occur.
		Trace.logError(lookupStrings[3],
			       lookupStrings[12]);
	    }
	    catch (IllegalMonitorStateException e)
	    {
		Trace.logError(lookupStrings[8],
			       lookupStrings[7]);
	    }
	}
	while (sendNum++ < request.getRetries());

	// The following indicates a maximum number of retries has been exceeded.

	// no longer an outstanding request.
	requestQueue.removeElement(request);
	Trace.logError(lookupStrings[5],
		       lookupStrings[6] + request.getRequestId() + lookupStrings[11]);
	// error status TIMEOUT marks a request that got no response.
	request.setErrorStatus(SnmpErrorStatus.TIMEOUT);
	return false;
    }

  
    protected void cleanup()
    {
	try
	{
	    Assert.isNotEventDispatchThread();
	    Trace.logInfo(lookupStrings[33],
			  lookupStrings[31]);
	    Trace.logInfo(lookupStrings[35],
			  lookupStrings[32]);
	    requestSender.stopThreadAndWait(8000);
	    Trace.logInfo(lookupStrings[36],
			  lookupStrings[34]);
	    ThreadSnmpService.getSocket().close();
	    Trace.logInfo(lookupStrings[37],
			  lookupStrings[38]);
	    responseReceiver.stopThreadAndWait(1000);
	}
	catch (Exception exc)
	{
	}
    }

    /** The argument is not used. */
    SnmpClient(SnmpSocketHandle snmpsockethandle)
    throws SocketException
    {
	this();
    }

    private static char[] encodeChars(String clear)
    {
	char[] obfuscated = clear.toCharArray();
	if (obfuscated.length == 1)
	{
	    obfuscated[0] = (char)(obfuscated[0] ^ 0x2);
	}
	return obfuscated;
    }

    private static String decodeChars(char[] obfuscated)
    {
	char[] clear = obfuscated;
	int temp = obfuscated.length;
	for (int index = 0; index < temp; ++index)
	{
	    int key;
	    switch (index % 5)
	    {
		case 0:
		{
		    key = 18;
		    break;
		}
		case 1:
		{
		    key = 35;
		    break;
		}
		case 2:
		{
		    key = 32;
		    break;
		}
		case 3:
		{
		    key = 59;
		    break;
		}
		default:
		{
		    key = 2;
		}
	    }
	    clear[index] = (char)(clear[index] ^ key);
	}
	return new String(clear).intern();
    }
}
