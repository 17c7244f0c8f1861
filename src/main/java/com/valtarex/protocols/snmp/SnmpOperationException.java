package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception
{
    private SnmpResponse m_response;
    public static int errorCount = 0;

    public SnmpOperationException(String msg, Throwable cause)
    {
        super(buildMessage(msg, null, cause), cause);
    }

    public SnmpOperationException(String msg, SnmpResponse resp, Throwable cause)
    {
        super(buildMessage(msg, resp, cause), cause);
        m_response = resp;
    }

    public SnmpOperationException(String msg, SnmpResponse resp)
    {
        super(buildMessage(msg, resp, null));
        m_response = resp;
    }

    public SnmpResponse getSnmpResponse()
    {
        return m_response;
    }

    private static String buildMessage(
        String baseMsg,
        SnmpResponse resp,
        Throwable cause)
    {
        String causeStr = ""; //$NON-NLS-1$
        if (cause != null)
        {
            causeStr = (new StringBuilder()).append(encodedStrings[10]).append(cause.getClass().getName()).append(encodedStrings[8]).append(cause.getMessage()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        String respString = ""; //$NON-NLS-1$
        if (resp != null)
        {
            String varName = encodedStrings[3];

            int errorIndex = resp.getErrorIndex();
            VarBindList varBindList = resp.getVarBindList();
            if (varBindList == null)
            {
                varName = encodedStrings[5]; //$NON-NLS-1$
            }
            else
            {
                VarBind vb = null;
                try
                {
                    vb = varBindList.varbindAt(errorIndex - 1);
                } catch(ExceptionInvalidIndex e)
                {
                    // an index out of range leaves vb null
                }
                if (vb == null)
                {
                    varName = encodedStrings[6]; //$NON-NLS-1$
                }
                else
                {
                    varName = vb.getName();
                    try
                    {
                        AsnObjectIdentifier oid = vb.getOidName();
                        varName = (new StringBuilder()).append(varName)
                            .append("") //$NON-NLS-1$
                            .append(oid.getStringValue()).append("").toString(); //$NON-NLS-1$
                    } catch(ExceptionNoValue e)
                    {
                        varName = (new StringBuilder()).append(varName).append(encodedStrings[9]).toString(); //$NON-NLS-1$
                    }
                }
            }
            respString = (new StringBuilder()).append(encodedStrings[4]).append(resp.getErrorStatus()).append(encodedStrings[2]).append(errorIndex).append(encodedStrings[1]).append(varName).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return (new StringBuilder()).append(encodedStrings[0]).append(baseMsg).append(encodedStrings[7]).append(causeStr).append(respString).toString(); //$NON-NLS-1$
    }

    private static char[] xorDecodeChars(String base64data) {
        char[] data = base64data.toCharArray();
        if( data.length == 1 ) {
            data[0] = (char)(data[0]^'+');
        }
        return data;
    }

    // Decode strings using xor and intern as they don't change in the life time of the application
    private static String xorDecode(char[] data) {
        for (int i = 0, len = data.length; len > i; i++) {
            data[i] = (char)(data[i] ^ ("\u0005|bd+".charAt(i % "\u0005|bd+".length())));
        }
        return new String(data).intern();
    }

    // Create the array of strings
    private static final String[] encodedStrings = {
        xorDecode(xorDecodeChars("V2/4\013j\014\007\026Jq\025\015\012\013c\035\013\010NaFB")),
        xorDecode(xorDecodeChars(")\\\024\005Yl\035\000\010N?\\")),
        xorDecode(xorDecodeChars(")\\\007\026Yj\016B\015Ea\031\032^\013")),
        xorDecode(xorDecodeChars("p\022\011\012Dr\022")),
        xorDecode(xorDecodeChars("%9\020\026Dw\\\021\020Jq\011\021^\013")),
        xorDecode(xorDecodeChars("k\023B\022Jw\025\003\006G`\\\000\015Ea\025\014\003X")),
        xorDecode(xorDecodeChars("k\023B\022Jw\025\003\006G`\\\003\020\013q\024\007DNw\016\015\026\013l\022\006\001S")),
        xorDecode(xorDecodeChars("\000")),
        xorDecode(xorDecodeChars("?\\")),
        xorDecode(xorDecodeChars("%T\014\013\013j\036\010\001Hq\\\013\000Nk\010\013\002B`\016K")),
        xorDecode(xorDecodeChars("%?\003\021X`FB")) 
    };
}
