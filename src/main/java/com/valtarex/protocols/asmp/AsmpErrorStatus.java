package com.valtarex.protocols.asmp;

public class AsmpErrorStatus
{
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    
    public static final int INVALID_REQUEST = 256;
    public static final int APPLIANCE_ERROR = 257;    
    public static final int OUT_OF_MEMORY = 258;
    public static final int UNKNOWN_USER_PASSWORD = 259;
    public static final int MAX_SESSIONS_ACTIVE = 260;
    public static final int NO_USER_LOGGED_IN = 261;
    public static final int FILE_ALREADY_OPEN_FOR_WRITE = 262;
    public static final int FILE_NOT_OPEN_FOR_WRITE = 263;
    public static final int FILE_ALREADY_OPEN_FOR_READ = 264;
    public static final int FILE_NOT_OPEN_FOR_READ = 265;
    public static final int FILE_NOT_OPEN = 266;
    public static final int FILE_NOT_FOUND = 267;
    public static final int LOCKED_USER = 268;
    public static final int USER_ACCESS_DENIED = 269;
    public static final int AUTH_SERVER_ERROR = 270;
    public static final int BAD_CA_CERT = 271;
    
    public static final int REQUEST_TIMEOUT = 4096;
    public static final int BAD_REPLY = 4097;
    
	private static final String[] messages =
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
        decodeString(toCharArray("")),//21
		decodeString(toCharArray("")),//22 
        decodeString(toCharArray("")),//23
		decodeString(toCharArray("")),//24
		decodeString(toCharArray("")),//25
	};
	
   /**
     * converts an error status into a readable string
     */
    public static
    String getErrorStatusMessage(int errorStatus)
    {
        switch(errorStatus)
        {
        case NOERROR:
            return (messages[24]);
        case TOOBIG:
            return (messages[19]);
        case NOSUCHNAME:
            return (messages[17]);
        case BADVALUE:
            return (messages[1]);
        case READONLY:
            return (messages[5]);
        case GENERR:
            return (messages[25]);
        case NOACCESS:
            return (messages[13]);
        case INVALID_REQUEST:
            return (messages[22]);
        case APPLIANCE_ERROR:
            return (messages[20]);
        case OUT_OF_MEMORY:
            return (messages[4]);
        case UNKNOWN_USER_PASSWORD:
            return (messages[6]);
        case MAX_SESSIONS_ACTIVE:
            return (messages[3]);
        case NO_USER_LOGGED_IN:
            return (messages[0]);
        case FILE_ALREADY_OPEN_FOR_WRITE:
            return (messages[14]);
        case FILE_NOT_OPEN_FOR_WRITE:
            return (messages[11]);
        case FILE_ALREADY_OPEN_FOR_READ:
            return (messages[15]);
        case FILE_NOT_OPEN_FOR_READ:
            return (messages[2]);
        case FILE_NOT_OPEN:
            return (messages[7]);        
        case LOCKED_USER:
            return (messages[23]);
        case USER_ACCESS_DENIED:
            return (messages[18]);
        case AUTH_SERVER_ERROR:        
        	return (messages[8]);
        case BAD_CA_CERT:
        	return (messages[16]);
        case FILE_NOT_FOUND:
            return (messages[21]);
        case REQUEST_TIMEOUT:
            return (messages[12]);
        case BAD_REPLY:
            return (messages[9]);
        default:
            return (messages[10]);
        }
   
    }

	private static char[] toCharArray(String str)
	{
		char chr[] = str.toCharArray();
		if (chr.length == 1)
			chr[0] = (char)(0x1e ^ chr[0]);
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
				case 0: mod = 0x4e; break;
				case 1: mod = 0x21; break;
				case 2: mod = 0x64; break;
				case 3: mod = 0x2a; break;
				default: mod = 0x1e;
			}
			chr[i] ^= mod;
		}
		return new String(chr).intern();
	}
}
