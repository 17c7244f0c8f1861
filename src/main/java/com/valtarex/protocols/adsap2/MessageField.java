/*
 * Wraps one protocol message field as an integer id plus raw bytes, and converts between those
 * bytes and typed values. Static create methods encode a short, long, byte, text, certificate or
 * key into a new field; they log through Trace and throw ExceptionRequestFailed on failure.
 * Instance getters decode the bytes back; on the exceptions they catch they log and return null
 * instead of throwing. Numbers use the big-endian DataOutputStream/DataInputStream layout, so the
 * getter used must match the creator that built the field. Log texts, the charset, the certificate
 * type, the key algorithm and the accepted key format names all come from the encodedStrings
 * table, built once at class load.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField
{
    /**
     * Caller-chosen identifier; this class never checks or interprets it beyond putting it in log
     * messages.
     */
    private int fieldId;
    /**
     * Kept exactly as passed in and handed out by reference, never copied, so a caller that
     * changes the array after construction changes this field's value too.
     */
    private byte[] fieldData;

    /**
     * Each entry is produced by toXorChars followed by decodeString at class load. Several indexes
     * share the same literal: 13 and 36 match, so getUTF decodes with the same charset
     * createMessageFieldUTF encodes with. Indexes 9, 31 and 46 also match, so every key getter
     * asks KeyFactory for the same algorithm.
     */
    private static final String[] encodedStrings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("1\031O")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("3\001Mo\006")),
        decodeString(toXorChars("3\001Mo\035[")),
        decodeString(toXorChars("6\036H\021\006")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(";\177>\005")),
        decodeString(toXorChars(";d;\014\007")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(";d;\014\007")),
        decodeString(toXorChars("1\031O")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("6\036H\021\006")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("1\031O")),
        decodeString(toXorChars("")),
    };

    public MessageField(int fieldId, byte[] fieldData)
    {
        this.fieldId = fieldId;
        this.fieldData = fieldData;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    /**
     * Returns the stored array itself, not a copy, so writes into it alter this field.
     */
    public byte[] getFieldData()
    {
        return fieldData;
    }

	/**
	 * Reads only the first two bytes as a big-endian signed short and ignores any extra bytes. For
	 * example, {0x01, 0x02} gives 258.
	 */
	public Short getShort()
	{
        Short fieldValue = null;
        DataInputStream inputStream = null;

        inputStream = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            // With fewer than two bytes, readShort throws EOFException, an IOException. That lands
            // in the catch below, so the method returns null.
            fieldValue = new Short(inputStream.readShort());
        }
        catch (IOException e)
        {
            Trace.logInfo(encodedStrings[24],encodedStrings[25] + fieldData.length + "");
            
        }

        return fieldValue;
	}

    /**
     * Needs at least eight bytes, read big-endian; a shorter array makes readLong throw, and the
     * method logs the length and returns null.
     */
    public Long getLong()
    {
        Long fieldValue = null;
        DataInputStream inputStream = null;

        inputStream = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            fieldValue = new Long(inputStream.readLong());
        }
        catch (IOException e)
        {
            Trace.logInfo(encodedStrings[16],encodedStrings[17] + fieldData.length + "");
        }

        return fieldValue;
    }

    public Byte getByte()
    {
        Byte fieldValue = null;

        // An empty array is the only failure case here; the message records the length of zero.
        if(fieldData.length < 1)
        {
            Trace.logInfo(encodedStrings[21],encodedStrings[20] + fieldData.length + "");
        }
        else
        {
            // Takes the first byte as a signed value, so a stored 0xC8 comes back as -56.
            fieldValue = new Byte(fieldData[0]);
        }

        return fieldValue;
    }

    /**
     * Decodes the whole array with the charset named by entry 13. If the platform does not support
     * that charset, the method logs and returns null.
     */
    public String getUTF()
    {
        String fieldValue = null;

        try
        {
            fieldValue = new String(fieldData, encodedStrings[13]);
        }
        catch(UnsupportedEncodingException encodingExc)
        {
            Trace.logInfo(encodedStrings[15],encodedStrings[14]);
        }

        return fieldValue;
    }

    /**
     * Parses the bytes as one encoded certificate of the type named by entry 30. A failure either
     * in getting the factory or in parsing is caught as CertificateException and yields null.
     */
    public X509Certificate getX509Cert()
    {
        X509Certificate fieldValue = null;
        CertificateFactory certFactory = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fieldData);

        try
        {
        certFactory = CertificateFactory.getInstance(encodedStrings[30]);
            fieldValue = (X509Certificate)certFactory.generateCertificate(inputStream);
        }
        catch(CertificateException certExc)
        {
            Trace.logError(encodedStrings[28],encodedStrings[29], certExc);
        }

        return fieldValue;
    }

    /**
     * Treats the bytes as an X.509 SubjectPublicKeyInfo encoding, which is what
     * createMessageFieldPublicKey stores when the key's format name passes isPublicKeyFormat.
     */
    public PublicKey getX509PublicKey()
    {
        PublicKey fieldValue = null;

        try
        {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(fieldData);
            // If the algorithm is unavailable, the first catch logs it; if the bytes do not fit
            // the spec, the second catch does. Either way the method returns null.
            KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[9]);
            fieldValue = keyFactory.generatePublic(keySpec);
        }
        catch(NoSuchAlgorithmException nsaExc)
        {
            Trace.logError(encodedStrings[6],encodedStrings[10], nsaExc);
        }
        catch(InvalidKeySpecException iksExc)
        {
            Trace.logError(encodedStrings[7],encodedStrings[8], iksExc);
        }

        return fieldValue;
    }

    /**
     * Parses the bytes through RSAEncodedPublicKeySpec rather than X509EncodedKeySpec, so it
     * expects a different byte layout than getX509PublicKey; the two getters are not
     * interchangeable for the same field.
     */
    public PublicKey getRSAPublicKey()
    {
        PublicKey fieldValue = null;

        try
        {
            RSAEncodedPublicKeySpec rsaKeySpec = new RSAEncodedPublicKeySpec(fieldData);
            KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[46]);
            fieldValue = keyFactory.generatePublic(rsaKeySpec.getKeySpec());
        }
        catch(NoSuchAlgorithmException nsaExc)
        {
            Trace.logError(encodedStrings[43],encodedStrings[47], nsaExc);
        }
        catch(InvalidKeySpecException iksExc)
        {
            Trace.logError(encodedStrings[44],encodedStrings[45], iksExc);
        }

        return fieldValue;
    }

	/**
	 * Expects a PKCS#8 encoding, matching what createMessageFieldPrivateKey stores from
	 * key.getEncoded(). Bad bytes or a missing algorithm return null after logging.
	 */
	public PrivateKey getPrivateKey()
	{
        PrivateKey fieldValue = null;

        try
        {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(fieldData);
            KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[31]);
            fieldValue = keyFactory.generatePrivate(keySpec);
        }
        catch(NoSuchAlgorithmException nsaExc)
        {
            Trace.logError(encodedStrings[33],encodedStrings[32], nsaExc);
        }
        catch(InvalidKeySpecException iksExc)
        {
            Trace.logError(encodedStrings[34],encodedStrings[35], iksExc);
        }

        return fieldValue;
	}

    /**
     * Null text is rejected up front with a log entry that includes the field id, because getBytes
     * would otherwise throw a NullPointerException instead of ExceptionRequestFailed.
     */
    public static MessageField createMessageFieldUTF(int fieldId, String textArg) throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;
        byte[] byteArray = null;

        if(textArg == null)
        {
            Trace.logError(encodedStrings[40],encodedStrings[37] + fieldId + "");
            throw new ExceptionRequestFailed();
        }
        try
        {
            // Entry 36 matches entry 13, so text written here decodes back unchanged through
            // getUTF.
            byteArray = textArg.getBytes(encodedStrings[36]);
        }
        catch(UnsupportedEncodingException encodingExc)
        {
            Trace.logError(encodedStrings[39],encodedStrings[38] + fieldId + "", encodingExc);
            throw new ExceptionRequestFailed();
        }

        newMsgField = new MessageField(fieldId, byteArray);
        return newMsgField;
    }

    /**
     * Takes an int but writeShort keeps only its low 16 bits. For example, 70000 (0x11170) is
     * stored as 0x11 0x70 and getShort then returns 4464.
     */
    public static MessageField createMessageFieldShort(int fieldId, int value) throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream byteOutputStream = new DataOutputStream(outStream);

        try
        {
            byteOutputStream.writeShort(value);
        }
        catch(IOException ioe)
        {
            Trace.logError(encodedStrings[2],encodedStrings[3] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }

        // The result is always exactly two bytes, which is the minimum getShort needs.
        newMsgField = new MessageField(fieldId, outStream.toByteArray());
		return newMsgField;
	}

    /**
     * Always produces exactly eight big-endian bytes, the length getLong requires.
     */
    public static MessageField createMessageFieldLong(int fieldId, long value) throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream byteOutputStream = new DataOutputStream(outStream);

        try
        {
            byteOutputStream.writeLong(value);
        }
        catch(IOException ioe)
        {
            Trace.logError(encodedStrings[26],encodedStrings[27] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }

        newMsgField = new MessageField(fieldId, outStream.toByteArray());
        return newMsgField;
    }

    /**
     * Only the low 8 bits of value are kept: 200 is stored as 0xC8, which getByte later returns as
     * -56.
     */
    public static MessageField createMessageFieldByte(int fieldId, int value) throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream byteOutputStream = new DataOutputStream(outStream);

        try
        {
            byteOutputStream.writeByte(value);
        }
        catch(IOException ioe)
        {
            Trace.logError(encodedStrings[41],encodedStrings[42] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }

        newMsgField = new MessageField(fieldId, outStream.toByteArray());
        return newMsgField;
    }

    public static MessageField createMessageFieldX509Cert(int fieldId,
                                                          X509Certificate cert)
        throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;

        try
        {
            // Stores the certificate's standard encoded form, which getX509Cert can parse back. A
            // null cert throws NullPointerException here rather than ExceptionRequestFailed.
            newMsgField = new MessageField(fieldId, cert.getEncoded());
        }
        catch(CertificateEncodingException certException)
        {
            Trace.logError(encodedStrings[5],encodedStrings[4] + fieldId + "", certException);
            throw new ExceptionRequestFailed();
        }

		return newMsgField;
	}

    /**
     * Checks the key's reported encoding format before storing its encoded bytes, so that only
     * formats named in entries 11 or 12 reach the field.
     */
    public static MessageField createMessageFieldPrivateKey(int fieldId,
                                                           PrivateKey key)
        throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;

        try
        {
            // A null key throws NullPointerException from getFormat. A key whose format is null or
            // not accepted is logged and rejected with ExceptionRequestFailed.
            if( !isPrivateKeyFormat(key.getFormat()) )
            {
                Trace.logError(encodedStrings[18],encodedStrings[19]);
                throw new ExceptionRequestFailed();
            }
        }
        catch( ExceptionRequestFailed requestFailedExc)
        {
            throw requestFailedExc;
        }

        newMsgField = new MessageField(fieldId, key.getEncoded());

        return newMsgField;
    }

     /**
      * Mirrors createMessageFieldPrivateKey, but the accepted format names are entries 22 and 23.
      */
     public static MessageField createMessageFieldPublicKey(int fieldId,
                                                           PublicKey key)
        throws ExceptionRequestFailed
    {
        MessageField newMsgField = null;

        try
        {
            if( !isPublicKeyFormat(key.getFormat()) )
            {
                Trace.logError(encodedStrings[1],encodedStrings[0]);
                throw new ExceptionRequestFailed();
            }
        }
        catch( ExceptionRequestFailed requestFailedExc)
        {
            throw requestFailedExc;
        }

        newMsgField = new MessageField(fieldId, key.getEncoded());

        return newMsgField;
    }

    /**
     * The comparison ignores case, and a null format, which Key.getFormat may return for keys
     * without an encoding, is treated as not accepted.
     */
    private static boolean isPublicKeyFormat(String aFormat)
    {
        boolean isKeyFormOK = false;
            
        if((aFormat != null))
        {
            if((aFormat.equalsIgnoreCase(encodedStrings[23]))
                || (aFormat.equalsIgnoreCase(encodedStrings[22])))
            {
                isKeyFormOK = true;
            }
        }

        return isKeyFormOK;
    }

    /**
     * Same shape as isPublicKeyFormat, using entries 11 and 12 instead; null gives false.
     */
    private static boolean isPrivateKeyFormat(String aFormat)
    {
        boolean isKeyFormOK = false;
            
        if((aFormat != null))
        {
            if((aFormat.equalsIgnoreCase(encodedStrings[12]))
                || (aFormat.equalsIgnoreCase(encodedStrings[11])))
            {
                isKeyFormOK = true;
            }
        }

        return isKeyFormOK;
    }

    /**
     * Works on the fresh array from toCharArray, so the literal itself stays untouched. Only
     * strings of exactly one character get an extra XOR with 62; longer or empty ones pass through
     * unchanged.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
            // A single character is later XORed with 99 at index 0 by decodeString, so overall it
            // is XORed with 62 ^ 99 = 93.
            if (chars.length == 1) { 
             chars[0] ^= 62;
            }
        return chars;
    }

    // Undoes the repeating five-value XOR applied to the string constants.
    private static String decodeString(char[] chars) {
        // Changes the array in place. The mask depends only on position modulo 5: a char at index
        // 7 uses 7 % 5 = 2 and is XORed with 14, and index 5 starts the cycle again at 99.
        for (int i = 0, length = chars.length; i < length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 99;
                    break;
                case 1:
                    chars[i] ^= 74;
                    break;
                case 2:
                    chars[i] ^= 14;
                    break;
                case 3:
                    chars[i] ^= 60;
                    break;
                default:
                    chars[i] ^= 62;
                    break;
            }
        }
        // Interning makes entries with the same literal share one String instance.
        return new String(chars).intern();
    }
}
