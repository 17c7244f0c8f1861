package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

/**
 * Thread that reads ASMP messages from the target's input stream, builds
 * AsmpRequest objects from them and queues them until they are taken with
 * takeRequest().
 */

public class ThreadAsmpRx extends ThreadContinuous
{
	/**
	 * Milli seconds to sleep between loops.
	 */
	public final static long MSGLOOP_SLEEP_TIME = 5;

	/**
	 * Not used.
	 */
	private int reserved = 0;

	/**
	 * Queue to store all msg received from target.
	 */
	private BlockingQueue requestQueue = new BlockingQueue();

	/**
	 * Stream the messages are read from.
	 */
	private DataInputStream input = null;

	private boolean connected = false;

	private ThreadAsmpSession session = null;

    static ResourceBundle bundle;
    
	/**
	 * Creates a new ASMP receive thread
	 * 
	 * @param session
	 *            the ASMP session this thread belongs to
	 * @param input
	 *            stream the messages are read from
	 */
	ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input)
	{
	    super(MSGLOOP_SLEEP_TIME);
		Trace.logFine(strings[44], strings[42]);
		setName(strings[43] + session.getTargetAddress().toString() + "");

		this.input = input;
		this.session = session;
		connected = true;
	}
	
	/**
	 * Takes the next received request from the queue.
	 */
	AsmpRequest takeRequest() throws ExceptionNoValue
	{
		AsmpRequest asmpRequest = null;
        
		// wait up to one second for a request
		try
		{
		    asmpRequest = (AsmpRequest) requestQueue.remove(1000L);
		}
		catch (ExceptionInvalidArgument e)
		{
			Trace.logError(strings[45], e.getMessage(), e);
			throw new ExceptionNoValue();
		}		
		return asmpRequest;
	}	

	/**
	 * Reads one ASMP message from the input stream and queues it as an
	 * AsmpRequest.
	 */
	protected void performTask()
	{
		try
		{
			// Read lead-in character 01 (SOH)
			Trace.logFine(strings[33], strings[14]);

			int soh = input.readByte();

			if (soh != Asmp.SOH)
			{
				return;
			}

			// Read and check the 4-byte message header
			Trace.logFine(strings[28], strings[11]);
			Trace.logFine(strings[16], strings[13]);			
			int tran_id = 0;
			byte signatureBytes[] = new byte[Asmp.SIGNATURE_FIELD_LENGTH];
			input.readFully(signatureBytes, 0, Asmp.SIGNATURE_FIELD_LENGTH);
			String signature = new String(signatureBytes);
			Trace.logFine(strings[39], strings[10] + signature);
			
			if (!signature.equalsIgnoreCase(strings[21]))
			{
				Trace.logError(strings[34], strings[41]);
				return;
			}			
			//Read Transaction_id
			Trace.logFine(strings[38], strings[30]);
			tran_id = input.readUnsignedShort();
			Trace.logFine(strings[31], strings[22] + tran_id);

			// read flag
			Trace.logFine(strings[5], strings[2]);
			int commandId = input.readUnsignedByte();
			Trace.logFine(strings[24], strings[17] + commandId);

			// read pdu_size
			Trace.logFine(strings[25], strings[6]);
			int pdu_size = input.readInt();
			Trace.logFine(strings[18], strings[26] + pdu_size);

			if (pdu_size < 0 || pdu_size > Asmp.MAX_SIZE)
			{
				Trace.logError(strings[3], strings[35]);
				return;
			}

			// read pdu
			Trace.logFine(strings[29], strings[27]);
			byte[] pdu = new byte[pdu_size];
			input.readFully(pdu, 0, pdu_size);
			Trace.logFine(strings[23], strings[8]);

			// Read lead-out character 0D
			Trace.logFine(strings[36], strings[20]);
			byte b = input.readByte();

			if (b != Asmp.TERMINATOR)
			{
				Trace.logError(strings[4], strings[19] + b);
				return;
			}
			Trace.logFine(strings[7], strings[40]);

			AsmpRequest asmpRequest = new AsmpRequest(pdu, commandId, tran_id);
            
			AsnOctetString line = new AsnOctetString(pdu);
			Trace.logFine(strings[15], strings[37] + line.getStringValue());
			requestQueue.add(asmpRequest);
		}
        catch (Exception ex)
        {
            Trace.logFine(strings[9], strings[12] + ex.getMessage());
                session.notifyObserverConnectionLost(bundle.getString(strings[32]));
                // keep running only on a backward compatible SSL session whose setup is not complete yet
                if(!session.isSslConnection() || !session.isBackwardCompatible() || session.isSessionSetupComplete())
                {
		                input = null;
						connected = false;
						stopThread();
                }
		}
	}

	protected void cleanup()
	{
		try
		{
		    Trace.logFine(strings[1], strings[0]);
		}
		catch (Exception ie)
		{
		}
	}

	public boolean isConnected()
	{
		return connected;
	}
	
	private static char[] toCharArray(String str)
	{
		char chr[] = str.toCharArray();
		if (chr.length == 1)
			chr[0] = (char)(0x23 ^ chr[0]);
		return chr;
	}

	private static String decodeString(char[] chr)
	{
		int mod = 0;
		int l = chr.length;
		for (int i = 0; i < l; i++)
		{
			switch (i % 5)
			{
				case 0: mod = 0x55; break;
				case 1: mod = 0x53; break;
				case 2: mod = 0x1e; break;
				case 3: mod = 0x6a; break;
				default: mod = 0x23;
			}
			chr[i] ^= mod;
		}
		return new String(chr).intern();
	}

	private static final String[] strings = 
	{
		decodeString(toCharArray("")),//0
		decodeString(toCharArray("")),//1
		decodeString(toCharArray("")),//2
		decodeString(toCharArray("")),//3
		decodeString(toCharArray("")),//4
		decodeString(toCharArray("")),//5
		decodeString(toCharArray("")),//6
        decodeString(toCharArray("")),//7
		decodeString(toCharArray("")),//8
		decodeString(toCharArray("")),//9
        decodeString(toCharArray("")),//10
        decodeString(toCharArray("")),//11
		decodeString(toCharArray("")),//12
		decodeString(toCharArray("")),//13
		decodeString(toCharArray("")),//14
		decodeString(toCharArray("")),//15
		decodeString(toCharArray("")),//16
        decodeString(toCharArray("")),//17
        decodeString(toCharArray("")),//18
        decodeString(toCharArray("")),//19
		decodeString(toCharArray("")),//20
		decodeString(toCharArray("\024\000S:")),//21
        decodeString(toCharArray("")),//22
		decodeString(toCharArray("")),//23
		decodeString(toCharArray("")),//24
        decodeString(toCharArray("")),//25
        decodeString(toCharArray("")),//26
        decodeString(toCharArray("")),//27
		decodeString(toCharArray("")),//28
        decodeString(toCharArray("")),//29
        decodeString(toCharArray("")),//30
		decodeString(toCharArray("")),//31
		decodeString(toCharArray("6<p\004F6'w\005M\031<m\036")),//32
		decodeString(toCharArray("")),//33
        decodeString(toCharArray("")),//34
        decodeString(toCharArray("")),//35
        decodeString(toCharArray("")),//36
		decodeString(toCharArray("")),//37
		decodeString(toCharArray("")),//38
		decodeString(toCharArray("")),//39
		decodeString(toCharArray("")),//40
        decodeString(toCharArray("")),//41
		decodeString(toCharArray("")),//42
		decodeString(toCharArray("")),//43
		decodeString(toCharArray("")),//44
		decodeString(toCharArray(""))//45                
	};
	
	//init for bundle
	static 
	{
        bundle = ResourceBundle.getBundle(decodeString(toCharArray("6<sDU4?j\013Q0+0\032Q:'q\011L9 0\013P8#0+P8#S\017P&2y\017P")));
	}

}
