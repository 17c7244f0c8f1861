package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents an ADSAP2 message base object. <br>
 * This class represents the common parts for all ADSAP messages and it provides the functionality to read ADSAP
 * messages.
 */
public class Adsap2Message implements InterfaceAdsap2
{
	/**
	 * The command identifier
	 */
	private int commandId = 0;

	/**
	 * A vector containing MessageField objects
	 */
	private Vector fields = null;

	/**
	 * Control-flow flag; the field loops stop after one pass when it is non-zero.
	 */
	public static int stopAfterFirst;

	private static final String[] encodedStrings = {
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("\034\014jH\025o")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("\034\014jH\025o")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	/**
	 * Creates an Adsap2Message object.
	 * 
	 * @param commandIdentifier
	 *            the command identifier of the ADSAP message
	 * @param messageFields
	 *            a Vector containing MessageField objects
	 */
	protected Adsap2Message(int commandIdentifier, Vector messageFields)
	{
		commandId = commandIdentifier;
		fields = messageFields;
		if (fields == null)
		{
			fields = new Vector();
		}
	}

	/**
	 * Gets the command identifier.
	 * 
	 * @return the command identifier.
	 */
	public int getCommandId()
	{
		return commandId;
	}

	/**
	 * Gets the length of the record in the message (MessageFields' Data).
	 * 
	 * @return the length of the record in the message (MessageFields' Data).
	 */
	public int getRecordLength()
	{
		int flag = stopAfterFirst;
		int total = 0;
		Enumeration i = fields.elements();
		while (i.hasMoreElements())
		{
			MessageField field = (MessageField) i.nextElement();
			total += field.getFieldData().length + 1 + 2;
			if (flag != 0)
			{
				break;
			}
		}
		if (total != 0)
		{
			total++;
		}
		return total;
	}

	/**
	 * Checks if the given fieldId is available in the message.
	 * 
	 * @param fieldId
	 *            the integer field Id.
	 * @return true if the field exists, false otherwise.
	 */
	public boolean isFieldAvailable(int fieldId)
	{
		Enumeration i = fields.elements();
		while (i.hasMoreElements())
		{
			MessageField field = (MessageField) i.nextElement();
			if (field.getFieldId() == fieldId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the number of fields that contained in this message.
	 * 
	 * @return the number of fields in the message
	 */
	public int getNumberOfFields()
	{
		return fields.size();
	}

	/**
	 * Finds the field in the message.
	 * 
	 * @return a MessageField object if it is found, null otherwise
	 */
	private MessageField findField(int fieldId)
	{
		Enumeration i = fields.elements();
		while (i.hasMoreElements())
		{
			MessageField field = (MessageField) i.nextElement();
			if (field.getFieldId() == fieldId)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Gets the data from a message field in integer form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in integer form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public int getFieldDataShort(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[72], encodedStrings[73] + fieldId + ""); //$NON-NLS-1$ 
			throw new ExceptionRequestFailed();
		}
		Short data = field.getShort();
		if (data == null)
		{
			Trace.logError(encodedStrings[71], encodedStrings[74]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data.intValue();
	}

	/**
	 * Gets the data from a message field in long form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in long form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public long getFieldDataLong(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[3], encodedStrings[1] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		Long data = field.getLong();
		if (data == null)
		{
			Trace.logError(encodedStrings[0], encodedStrings[2]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data.longValue();
	}

	/**
	 * Gets the data from a message field in byte form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in byte form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public int getFieldDataByte(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[14], encodedStrings[13] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		Byte data = field.getByte();
		if (data == null)
		{
			Trace.logError(encodedStrings[16], encodedStrings[15]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data.intValue();
	}

	/**
	 * Gets the data from a message field in UTF form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in UTF form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public String getFieldDataUTF(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[4], encodedStrings[5] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		String data = field.getUTF();
		if (data == null)
		{
			Trace.logError(encodedStrings[7], encodedStrings[6]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data;
	}

	/**
	 * Gets the data from a message field in X509 certificate form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in X509 certificate form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public X509Certificate getFieldDataX509Cert(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[76], encodedStrings[78] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		X509Certificate data = field.getX509Cert();
		if (data == null)
		{
			Trace.logError(encodedStrings[77], encodedStrings[75]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data;
	}

	/**
	 * Gets the data from a message field in RSAPublicKey form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the RSAPublicKey
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public PublicKey getFieldDataPublicKey(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[67], encodedStrings[68] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		PublicKey data = field.getRSAPublicKey();
		if (data == null)
		{
			Trace.logError(encodedStrings[70], encodedStrings[69]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data;
	}

	/**
	 * Gets the data from a message field in PrivateKey form
	 * 
	 * @param fieldId
	 *            the identifier of the field to retrieve
	 * @return the data from the message field in PrivateKey form
	 * @exception ExceptionRequestFailed
	 *                when the field is not found or convert fails
	 */
	public PrivateKey getFieldDataPrivateKey(int fieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(fieldId);
		if (field == null)
		{
			Trace.logError(encodedStrings[18], encodedStrings[19] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		PrivateKey data = field.getPrivateKey();
		if (data == null)
		{
			Trace.logError(encodedStrings[17], encodedStrings[20]); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return data;
	}

	/**
	 * Checks if the given message is a valid reply to this message.
	 * 
	 * @param request
	 *            the message to check
	 * @return false, as the generic message accepts no reply
	 */
	public boolean isReplyValid(Adsap2Message request)
	{
		/* this is the generic method */
		Trace.logInfo(encodedStrings[21], encodedStrings[22]); //$NON-NLS-1$
		return false;
	}

	/**
	 * Checks if this message is valid.
	 * 
	 * @return true if the message is valid, false otherwise
	 */
	public boolean isValid()
	{
		Trace.logInfo(encodedStrings[65], encodedStrings[66]); //$NON-NLS-1$
		return true;
	}

	/**
	 * Creates a ADSAP2 message from the object data.
	 */
	public byte[] toByteArray()
	{
		int flag = stopAfterFirst;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(o);
		try
		{
			out.writeByte(1);
			out.writeBytes(encodedStrings[10]);
			out.writeByte(getCommandId());
			out.writeInt(getRecordLength());
			Enumeration i = fields.elements();
			while (i.hasMoreElements())
			{
				MessageField field = (MessageField) i.nextElement();
				out.writeByte(field.getFieldId());
				out.writeShort(field.getFieldData().length);
				out.write(field.getFieldData());
				if (flag != 0)
				{
					break;
				}
			}
			try
			{
				if (fields.size() > 0)
				{
					out.writeByte(0xff);
				}
			}
			catch (IOException e)
			{
				throw e;
			}
			out.writeByte('\r');
		}
		catch (IOException e)
		{
			Trace.logError(encodedStrings[11], encodedStrings[12], e); //$NON-NLS-1$
			return null;
		}
		return o.toByteArray();
	}

	/**
	 * Creates an ADSAP2 message object.
	 * 
	 * @param cmdId
	 *            the command identifier of the ADSAP message
	 * @param messageFields
	 *            a vector containing MessageField objects
	 * @return a ADSAP2 message object
	 */
	private static Adsap2Message createMessage(int cmdId, Vector messageFields) throws ExceptionNotSupported
	{
		switch (cmdId)
		{
			case 1:
			{
				return new Adsap2SetCertificatesRequest(messageFields);
			}
			case 4:
			{
				return new Adsap2AuthorizeRequest(messageFields);
			}
			case 3:
			{
				return new Adsap2PreauthorizeRequest(messageFields);
			}
			case 2:
			{
				return new Adsap2ClearCertificatesRequest(messageFields);
			}
			case 129:
			{
				return new Adsap2StatusReply(cmdId, messageFields);
			}
			case 132:
			{
				return new Adsap2AuthorizeReply(messageFields);
			}
			case 130:
			{
				return new Adsap2StatusReply(cmdId, messageFields);
			}
			case 131:
			{
				return new Adsap2PreauthorizeReply(messageFields);
			}
		}
		Trace.logError(encodedStrings[9], encodedStrings[8] + cmdId + ""); //$NON-NLS-1$ 
		throw new ExceptionNotSupported();
	}

	/**
	 * Parses and creates a ADSAP2 message object from the stream.
	 * 
	 * @param in
	 *            DataInputStream to read message from
	 * @return a AdsapMessage object
	 * @exception IOException
	 *                when a i/o error occurs
	 * @exception ExceptionRequestFailed
	 *                when cannot parse the message
	 */
	public static Adsap2Message readMessage(DataInputStream in) throws ExceptionRequestFailed, IOException
	{
		int flag = stopAfterFirst;
		Vector messageFields = new Vector();
		byte[] fieldData = null;
		DataInputStream fieldIS;
		int cmdId;
		Trace.logInfo(encodedStrings[23], encodedStrings[48]); //$NON-NLS-1$
		try
		{
			Trace.logInfo(encodedStrings[50], encodedStrings[62]); //$NON-NLS-1$
			int version = in.readByte();
			if (version != 1)
			{
				Trace.logError(encodedStrings[59], encodedStrings[26] + version + ""); //$NON-NLS-1$
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(encodedStrings[42], encodedStrings[64]); //$NON-NLS-1$
			byte[] magicBytes = new byte[6];
			in.readFully(magicBytes, 0, magicBytes.length);
			String magic = new String(magicBytes);
			Trace.logInfo(encodedStrings[28], encodedStrings[49] + magic); //$NON-NLS-1$
			if (!magic.equalsIgnoreCase(encodedStrings[39]))
			{
				Trace.logError(encodedStrings[35], encodedStrings[34]); //$NON-NLS-1$
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(encodedStrings[51], encodedStrings[57]); //$NON-NLS-1$
			cmdId = in.readUnsignedByte();
			Trace.logInfo(encodedStrings[36], encodedStrings[40] + cmdId); //$NON-NLS-1$
			Trace.logInfo(encodedStrings[30], encodedStrings[45]); //$NON-NLS-1$
			int length = in.readInt();
			Trace.logInfo(encodedStrings[61], encodedStrings[37] + length); //$NON-NLS-1$
			if (length > 8192 || length < 0)
			{
				Trace.logError(encodedStrings[53], encodedStrings[31]); //$NON-NLS-1$
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(encodedStrings[33], encodedStrings[58]); //$NON-NLS-1$
			fieldData = new byte[length];
			in.readFully(fieldData, 0, length);
			Trace.logInfo(encodedStrings[56], encodedStrings[24]); //$NON-NLS-1$
			Trace.logInfo(encodedStrings[38], encodedStrings[41]); //$NON-NLS-1$
			int trailer = in.readByte();
			if (trailer != '\r')
			{
				Trace.logError(encodedStrings[63], encodedStrings[44] + trailer); //$NON-NLS-1$
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(encodedStrings[55], encodedStrings[60]); //$NON-NLS-1$
			if (length > 0)
			{
				Trace.logInfo(encodedStrings[27], encodedStrings[52]); //$NON-NLS-1$
				fieldIS = new DataInputStream(new ByteArrayInputStream(fieldData));
				while (fieldIS.available() > 1)
				{
					int fieldId = fieldIS.readUnsignedByte();
					int fieldLength = fieldIS.readUnsignedShort();
					Trace.logInfo(encodedStrings[43], encodedStrings[54] + fieldId + encodedStrings[29] 
							+ fieldLength); //$NON-NLS-1$
					byte[] data = new byte[fieldLength];
					fieldIS.readFully(data, 0, data.length);
					messageFields.add(new MessageField(fieldId, data));
					if (flag != 0)
					{
						AsnObject.flowCounter++;
						break;
					}
				}
			}
			if (length <= 0 || flag != 0)
			{
				Trace.logInfo(encodedStrings[46], encodedStrings[47]); //$NON-NLS-1$
			}
			return createMessage(cmdId, messageFields);
		}
		catch (ExceptionNotSupported e)
		{
			Trace.logError(encodedStrings[25], encodedStrings[32], e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
	}

	// unmask strings
	private static char[] decodeChars(String string){
		char[] data = string.toCharArray();
		if (data.length == 1)
		{
			data[0] ^= 0x45;
		}
		return data;
	}

	
	private static String decodeString(char[] data){
		for (int i = 0, l = data.length ; l>i ; i ++){
			int key;
			switch (i % 5)
			{
				case 0:
					key = 93;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 69;
					break;
			}
			data[i] = (char) (data[i] ^ key);
		}
		return new String(data).intern();
	}
}
