package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * An ASMP session with an appliance on its ASMP_PORT: the connection, its
 * receive and transmit threads, the session set-up and the keep-alive
 * thread. This thread hands each received reply to the request that waits
 * for it and acts on the appliance's broadcasts.
 */
public class ThreadAsmpSession extends ThreadContinuous
{
	private static final String TAG = "ThreadAsmpSession";

	/**
	 * Messages told to the observers.
	 */
	static ResourceBundle resourceBundle = ThreadAsmpRx.bundle;

	private InetAddress targetAddress;
	private boolean sslConnection;
	private int timeout;
	private int retries;
	private int retryDelay;

	private Socket socket = null;
	private ThreadAsmpRx rx = null;
	private ThreadAsmpTx tx = null;
	private KeepAliveThread keepAliveThread = null;

	private int sequence = 0;
	/**
	 * 0 new, 1 starting, 2 ready, 3 lost or closed
	 */
	private volatile int sessionStatus = 0;
	private String username = null;
	private boolean backwardCompatible = false;
	private boolean sessionSetupComplete = false;
	private volatile String lostMessage = null;

	/**
	 * Sent requests waiting for their reply, by sequence.
	 */
	private HashMap pendingRequests = new HashMap();

	private Observable observers = new Observable()
	{
		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	};

	/**
	 * @param targetAddress the appliance
	 * @param sslConnection true to turn the connection to TLS
	 * @param timeout milliseconds to wait for each reply
	 * @param retries how many times a request without reply is sent again
	 * @param retryDelay milliseconds between two tries
	 */
	ThreadAsmpSession(InetAddress targetAddress, boolean sslConnection, int timeout, int retries, int retryDelay)
	{
		super(0);
		this.targetAddress = targetAddress;
		this.sslConnection = sslConnection;
		this.timeout = timeout;
		this.retries = retries;
		this.retryDelay = retryDelay;
	}

	/**
	 * Connects to the appliance, sets the session up and starts the threads.
	 *
	 * @return true when the session is ready
	 * @throws IOException if the appliance cannot be reached
	 */
	public boolean startSession() throws IOException
	{
		sessionStatus = 1;
		Trace.logInfo(TAG, "starting a session to " + targetAddress.getHostAddress());
		socket = new Socket();
		socket.connect(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), timeout);

		// the session set-up goes in plain text, before the connection may be turned to TLS
		socket.setSoTimeout(timeout);
		ThreadAsmpTx setupTx = new ThreadAsmpTx(targetAddress.getHostAddress(), socket.getOutputStream());
		ThreadAsmpRx setupRx = new ThreadAsmpRx(this, new DataInputStream(socket.getInputStream()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeField(out, Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE, shortBytes(sslConnection
				? Asmp.SESSION_SETUP_SSL_CONNECTION : Asmp.SESSION_SETUP_TCP_CONNECTION));
		out.writeByte(Asmp.FIELD_TERM);
		setupTx.enqueue(new AsmpRequest(bytes.toByteArray(), Asmp.SESSION_SETUP_REQUEST, nextSequence(this)));
		setupTx.performTask();
		setupRx.performTask();
		AsmpRequest reply;
		try
		{
			reply = setupRx.takeRequest();
		}
		catch (ExceptionNoValue e)
		{
			Trace.logError(TAG, "no reply to the session set-up from " + targetAddress.getHostAddress());
			return false;
		}
		if (reply.getCommandID() == Asmp.BROADCAST)
		{
			broadcast(reply.getData());
			return false;
		}
		int status = readShort(readFields(reply.getData()), Asmp.SESSION_SETUP_REPLY_FIELD_STATUS);
		// an older appliance does not know the set-up and answers it with an error status
		backwardCompatible = status != AsmpErrorStatus.NOERROR;
		if (sslConnection)
		{
			try
			{
				socket = SSLHelper.createSSLSocket(socket, targetAddress.getHostAddress(), Asmp.ASMP_PORT, timeout,
						null, SSLHelper.getSSLSocketFactory(null, null, null));
			}
			catch (ExceptionRequestFailed e)
			{
				throw new IOException(e.getMessage());
			}
		}
		socket.setSoTimeout(0);

		rx = new ThreadAsmpRx(this, new DataInputStream(socket.getInputStream()));
		tx = new ThreadAsmpTx(targetAddress.getHostAddress(), socket.getOutputStream());
		rx.start();
		tx.start();
		start();

		try
		{
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			writeField(out, Asmp.VERSION_REQUEST_FIELD_CLIENT_VERSION, Asmp.ASMP_VERSION.getBytes("UTF-8"));
			out.writeByte(Asmp.FIELD_TERM);
			HashMap fields = request(Asmp.VERSION_REQUEST, bytes.toByteArray());
			status = readShort(fields, Asmp.VERSION_REPLY_FIELD_STATUS);
			if (status != AsmpErrorStatus.NOERROR)
			{
				Trace.logError(TAG, "version refused: " + AsmpErrorStatus.getErrorStatusMessage(status));
				return false;
			}
			Vector version = (Vector) fields.get(Integer.valueOf(Asmp.VERSION_REPLY_FIELD_MA_VERSION));
			if (version != null)
			{
				Trace.logInfo(TAG, "appliance version " + new String((byte[]) version.elementAt(0), "UTF-8"));
			}
		}
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(TAG, "no version from " + targetAddress.getHostAddress() + ": " + e.getMessage());
			return false;
		}
		sessionSetupComplete = true;
		synchronized (this)
		{
			if (sessionStatus != 1)
			{
				return false;
			}
			sessionStatus = 2;
		}
		keepAliveThread = new KeepAliveThread(this);
		keepAliveThread.start();
		return true;
	}

	/**
	 * Takes the next received message and hands it to the request waiting for
	 * it, or acts on it when it is a broadcast.
	 */
	protected void performTask()
	{
		AsmpRequest message;
		try
		{
			message = rx.takeRequest();
		}
		catch (ExceptionNoValue e)
		{
			// nothing received within a second: now a loss that the receive thread met is told
			String lost = lostMessage;
			if (lost != null)
			{
				tellConnectionLost(lost);
			}
			return;
		}
		if (message.getCommandID() == Asmp.BROADCAST)
		{
			broadcast(message.getData());
			return;
		}
		AsmpRequest request;
		synchronized (pendingRequests)
		{
			request = (AsmpRequest) pendingRequests.remove(Integer.valueOf(message.getSequence()));
		}
		if (request == null)
		{
			Trace.logInfo(TAG, "no request waits for sequence " + message.getSequence());
			return;
		}
		request.setReply(message.getData());
	}

	private void broadcast(byte[] data)
	{
		try
		{
			HashMap fields = readFields(data);
			if (readShort(fields, Asmp.BROADCAST_FIELD_TYPE) != Asmp.BROADCAST_TYPE_CONN_TERMINATED)
			{
				return;
			}
			Vector text = (Vector) fields.get(Integer.valueOf(Asmp.BROADCAST_FIELD_MESSAGE));
			if (text != null)
			{
				Trace.logInfo(TAG, "appliance says: " + new String((byte[]) text.elementAt(0), "UTF-8"));
			}
			int code = readShort(fields, Asmp.BROADCAST_FIELD_MESSAGE_CODE);
			notifyObserverConnectionLost(MessageFormat.format(resourceBundle.getString("connectionTerminated"),
					AsmpMessageCode.getErrorStatusMessage(code)));
		}
		catch (IOException e)
		{
			Trace.logError(TAG, "bad broadcast: " + e.getMessage());
		}
	}

	/**
	 * The next sequence of a session, from 1 to MAX_SEQUENCE.
	 */
	static int nextSequence(ThreadAsmpSession session)
	{
		synchronized (session.pendingRequests)
		{
			session.sequence = session.sequence % Asmp.MAX_SEQUENCE + 1;
			return session.sequence;
		}
	}

	/**
	 * Sends a request and waits up to the timeout for its reply, trying again
	 * as often as the session's retries allow. The reply's data is put into the
	 * request.
	 *
	 * @return NOERROR when the reply arrived, else REQUEST_TIMEOUT
	 * @throws ExceptionRequestFailed if the connection is closed
	 */
	static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeout) throws ExceptionRequestFailed
	{
		Integer key = Integer.valueOf(request.getSequence());
		for (int attempt = 0; attempt <= session.retries; attempt++)
		{
			if (session.rx == null || !session.rx.isConnected())
			{
				throw new ExceptionRequestFailed("the connection to " + session.targetAddress.getHostAddress() + " is closed");
			}
			synchronized (session.pendingRequests)
			{
				session.pendingRequests.put(key, request);
			}
			try
			{
				session.tx.enqueue(request);
			}
			catch (IOException e)
			{
				synchronized (session.pendingRequests)
				{
					session.pendingRequests.remove(key);
				}
				throw new ExceptionRequestFailed("the connection to " + session.targetAddress.getHostAddress() + " is closed");
			}
			synchronized (request)
			{
				long end = System.currentTimeMillis() + timeout;
				long left = timeout;
				while (!request.isReplied() && left > 0)
				{
					try
					{
						request.wait(left);
					}
					catch (InterruptedException e)
					{
						break;
					}
					left = end - System.currentTimeMillis();
				}
				if (request.isReplied())
				{
					return AsmpErrorStatus.NOERROR;
				}
			}
			synchronized (session.pendingRequests)
			{
				session.pendingRequests.remove(key);
			}
			Trace.logInfo(TAG, "no reply to sequence " + request.getSequence() + " from " + session.targetAddress.getHostAddress());
			if (attempt < session.retries)
			{
				try
				{
					Thread.sleep(session.retryDelay);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		return AsmpErrorStatus.REQUEST_TIMEOUT;
	}

	/**
	 * Sends a request and reads the fields of its reply.
	 */
	private HashMap request(int command, byte[] data) throws ExceptionRequestFailed
	{
		AsmpRequest request = new AsmpRequest(data, command, nextSequence(this));
		int result = sendRequest(this, request, timeout);
		if (result != AsmpErrorStatus.NOERROR)
		{
			throw new ExceptionRequestFailed(AsmpErrorStatus.getErrorStatusMessage(result));
		}
		try
		{
			return readFields(request.getData());
		}
		catch (IOException e)
		{
			throw new ExceptionRequestFailed(AsmpErrorStatus.getErrorStatusMessage(AsmpErrorStatus.BAD_REPLY));
		}
	}

	/**
	 * @return the reply's status, NOERROR when the user is logged in
	 */
	int login(String user, String password) throws ExceptionRequestFailed
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			writeField(out, Asmp.LOGIN_REQUEST_FIELD_USERNAME, user.getBytes("UTF-8"));
			writeField(out, Asmp.LOGIN_REQUEST_FIELD_PASSWORD, password.getBytes("UTF-8"));
			out.writeByte(Asmp.FIELD_TERM);
		}
		catch (IOException e)
		{
			throw new ExceptionRequestFailed(e.getMessage());
		}
		int status = readShort(request(Asmp.LOGIN_REQUEST, bytes.toByteArray()), Asmp.LOGIN_REPLY_FIELD_STATUS);
		if (status == AsmpErrorStatus.NOERROR)
		{
			username = user;
		}
		return status;
	}

	/**
	 * @return the reply's status
	 */
	int logout() throws ExceptionRequestFailed
	{
		int status = readShort(request(Asmp.LOGOUT_REQUEST, new byte[] {(byte) Asmp.FIELD_TERM}),
				Asmp.LOGOUT_REPLY_FIELD_STATUS);
		username = null;
		return status;
	}

	/**
	 * Sends the request's bindings (and the user name, where one is set) and
	 * puts the reply's error status, error index and bindings into the request.
	 *
	 * @return the reply's error status
	 */
	int snmpRequest(SnmpRequest snmpRequest) throws ExceptionRequestFailed
	{
		int command;
		switch (snmpRequest.getRequestType())
		{
		case 160:
			command = Asmp.SNMP_GET_REQUEST;
			break;
		case 161:
			command = Asmp.SNMP_GETNEXT_REQUEST;
			break;
		case 163:
			command = Asmp.SNMP_SET_REQUEST;
			break;
		default:
			throw new ExceptionRequestFailed("PDU type " + snmpRequest.getRequestType() + " is not sent over ASMP");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			Enumeration varbinds = snmpRequest.getVarBindList().varbinds();
			while (varbinds.hasMoreElements())
			{
				VarBind varbind = (VarBind) varbinds.nextElement();
				AsnSequence sequence = new AsnSequence();
				sequence.add(varbind.getOidName());
				sequence.add(varbind.getAsnObject());
				ByteArrayOutputStream encoded = new ByteArrayOutputStream();
				sequence.encode(new DataOutputStream(encoded));
				writeField(out, Asmp.SNMP_REQUEST_FIELD_VARBIND, encoded.toByteArray());
			}
			if (username != null)
			{
				writeField(out, Asmp.SNMP_REQUEST_FIELD_USERNAME, username.getBytes("UTF-8"));
			}
			out.writeByte(Asmp.FIELD_TERM);
		}
		catch (Exception e)
		{
			throw new ExceptionRequestFailed("cannot encode the bindings: " + e.getMessage());
		}
		HashMap fields = request(command, bytes.toByteArray());
		VarBindList list = new VarBindList();
		Vector encodedVarbinds = (Vector) fields.get(Integer.valueOf(Asmp.SNMP_REPLY_FIELD_VARBIND));
		try
		{
			for (int i = 0; encodedVarbinds != null && i < encodedVarbinds.size(); i++)
			{
				AsnSequence sequence = (AsnSequence) AsnObject.decodeObject(
						new DataInputStream(new ByteArrayInputStream((byte[]) encodedVarbinds.elementAt(i))));
				list.addVarBind(new VarBind((AsnObjectIdentifier) sequence.asnobjectAt(0, (short) 6),
						sequence.asnobjectAt(1, (short) 0)));
			}
		}
		catch (Exception e)
		{
			throw new ExceptionRequestFailed(AsmpErrorStatus.getErrorStatusMessage(AsmpErrorStatus.BAD_REPLY));
		}
		int errorStatus = readShort(fields, Asmp.SNMP_REPLY_FIELD_ERROR_STATUS);
		snmpRequest.setResponse(new SnmpResponse(list, errorStatus, readShort(fields, Asmp.SNMP_REPLY_FIELD_ERROR_INDEX)));
		return errorStatus;
	}

	private static void writeField(DataOutputStream out, int type, byte[] value) throws IOException
	{
		out.writeByte(type);
		out.writeShort(value.length);
		out.write(value);
	}

	private static byte[] shortBytes(int value)
	{
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	/**
	 * Reads the type-tagged fields up to the terminator: type to a Vector of values.
	 */
	private static HashMap readFields(byte[] data) throws IOException
	{
		HashMap fields = new HashMap();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (;;)
		{
			int type = in.readUnsignedByte();
			if (type == Asmp.FIELD_TERM)
			{
				return fields;
			}
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			Vector values = (Vector) fields.get(Integer.valueOf(type));
			if (values == null)
			{
				values = new Vector();
				fields.put(Integer.valueOf(type), values);
			}
			values.addElement(value);
		}
	}

	/**
	 * A two-byte field, BAD_REPLY where it is missing.
	 */
	private static int readShort(HashMap fields, int type)
	{
		Vector values = (Vector) fields.get(Integer.valueOf(type));
		if (values == null || ((byte[]) values.elementAt(0)).length != 2)
		{
			return AsmpErrorStatus.BAD_REPLY;
		}
		byte[] value = (byte[]) values.elementAt(0);
		return ((value[0] & 0xff) << 8) | (value[1] & 0xff);
	}

	void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * An integer system property.
	 */
	int getIntProperty(String name, String defaultValue)
	{
		return Integer.parseInt(System.getProperty(name, defaultValue));
	}

	public InetAddress getTargetAddress()
	{
		return targetAddress;
	}

	public int getSessionStatus()
	{
		return sessionStatus;
	}

	boolean isSslConnection()
	{
		return sslConnection;
	}

	boolean isBackwardCompatible()
	{
		return backwardCompatible;
	}

	boolean isSessionSetupComplete()
	{
		return sessionSetupComplete;
	}

	public void addObserver(Observer observer)
	{
		observers.addObserver(observer);
	}

	public void deleteObserver(Observer observer)
	{
		observers.deleteObserver(observer);
	}

	/**
	 * Marks the session lost and tells the observers, once, with the message.
	 * A loss that the receive thread meets is told by this thread once it has
	 * taken what was received before, so that a broadcast telling why the
	 * appliance closed the connection comes first.
	 */
	void notifyObserverConnectionLost(String message)
	{
		if (Thread.currentThread() == rx && isAlive())
		{
			lostMessage = message;
			return;
		}
		tellConnectionLost(message);
	}

	private void tellConnectionLost(String message)
	{
		synchronized (this)
		{
			if (sessionStatus == 3)
			{
				return;
			}
			sessionStatus = 3;
		}
		Trace.logInfo(TAG, "connection to " + targetAddress.getHostAddress() + " lost: " + message);
		observers.notifyObservers(message);
	}

	/**
	 * Stops the session's threads and closes the connection.
	 */
	public void stopThread()
	{
		sessionStatus = 3;
		if (keepAliveThread != null)
		{
			keepAliveThread.stopThread();
		}
		if (tx != null)
		{
			tx.stopThread();
		}
		if (rx != null)
		{
			rx.stopThread();
		}
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
		super.stopThread();
	}
}
