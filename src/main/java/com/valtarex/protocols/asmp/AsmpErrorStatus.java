/*
 * Maps numeric ASMP error-status codes to display text. Codes 0–6 use the SNMP error-status
 * numbering and 256–271 sit above that range. REQUEST_TIMEOUT is the value AsmpSnmpHelper
 * substitutes when a request fails. The message table is filled once at class load by passing each
 * literal through toCharArray and then decodeString. getErrorStatusMessage then picks an entry
 * through a fixed switch rather than by using the code as an index.
 */
package com.valtarex.protocols.asmp;

public class AsmpErrorStatus
{
    /**
     * Values 0 through 6 follow the SNMP error-status numbering, from noError to noAccess.
     */
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    
    /**
     * Codes from 256 upward lie above the SNMP range, so they cannot clash with values 0–6.
     */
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
    
    /**
     * AsmpSnmpHelper.sendRequest reports REQUEST_TIMEOUT when the session call throws
     * ExceptionRequestFailed, whatever the underlying cause.
     */
    public static final int REQUEST_TIMEOUT = 4096;
    public static final int BAD_REPLY = 4097;
    
	/**
	 * Array positions do not follow the code values, and the switch in getErrorStatusMessage holds
	 * the only mapping between them. Reordering or inserting entries therefore changes the text
	 * returned for existing codes. All entries are decoded during static initialisation, before
	 * any lookup can run.
	 */
	private static final String[] messages =
	{
		decodeString(toCharArray("\000ND_m+SDCmnM\013My+EDCp")),//0
		decodeString(toCharArray("\014@\000\012h/M\021O")),//1
		decodeString(toCharArray("\032I\001\012x'M\001\012w=\001\012EjnN\024OpnG\013X><D\005Nw F")),//2
		decodeString(toCharArray("\032I\001\012s/Y\015Gk#\001\012_s,D\026\012q(\001\027Om=H\013DmnH\027\012\177-U\015\\{")),//3
		decodeString(toCharArray("\032I\001\012\177>Q\010C\177 B\001\012w=\001\013_jnN\002\012s+L\013Xg")),//4
        decodeString(toCharArray("\032I\001\012h/M\021O>'RDX{/EIEp\"X")),//5
		decodeString(toCharArray("\033O\017Dq9OD_m+SDD\177#DDElnQ\005Ym9N\026N")),//6
        decodeString(toCharArray("\032I\001\012x'M\001\012w=\001\012EjnN\024Op")),//7
        decodeString(toCharArray("\017T\020B{ U\015I\177:H\013D>=D\026\\{<\001\001Xl!S")),//8
        decodeString(toCharArray("\014@\000\012l+Q\010S")),//9
        decodeString(toCharArray("\033O\017Dq9ODOl<N\026\012m:@\020_m")),//10
        decodeString(toCharArray("\032I\001\012x'M\001\012w=\001\012EjnN\024OpnG\013X>9S\015^w F")),//11
        decodeString(toCharArray("\032I\001\012l+P\021Om:\001\020Cs+EDEk:")),//12
        decodeString(toCharArray("\000NDK}-D\027Y")),//13
        decodeString(toCharArray("\032I\001\012x'M\001\012w=\001\005Fl+@\000S>!Q\001D>(N\026\012i<H\020Cp)")),//14
		decodeString(toCharArray("\032I\001\012x'M\001\012w=\001\005Fl+@\000S>!Q\001D>(N\026\012l+@\000Cp)")),//15
        decodeString(toCharArray("\014@\000\012]\017\001\007Ol:H\002C}/U\001")),//16 
        decodeString(toCharArray("\000NDYk-IDD\177#D")),//17
		decodeString(toCharArray("\017B\007Om=\001\000Op'D\000\012x!SD^v+\001\021Y{<")),//18
		decodeString(toCharArray("\032I\001\012l+R\024Ep=DDCmnU\013E>,H\003")),//19
        decodeString(toCharArray("\017Q\024Fw/O\007O>+S\026El")),//20
        decodeString(toCharArray("\010H\010O> N\020\012x!T\012N")),//21
		decodeString(toCharArray("\007O\022Kr'EDX{?T\001Yj")),//22 
        decodeString(toCharArray("\032I\001\012k=D\026\012w=\001\010E}%D\000")),//23
		decodeString(toCharArray("\000NDOl<N\026")),//24
		decodeString(toCharArray("\011D\012Ol/MDOl<N\026")),//25
	};
	
   /**
     * converts an error status into a readable string
     */
    public static
    String getErrorStatusMessage(int errorStatus)
    {
        // Any code without a case falls to the default entry, including the gaps 7–255 and
        // 272–4095 and negative values. Because that index is inside the 26-entry table, the
        // method never throws for unknown input and never returns null.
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

	/**
	 * Only strings of exactly one character get an extra XOR with 0x1e here; longer strings pass
	 * through unchanged. decodeString then applies its position-0 key, so a one-character literal
	 * c ends up as c ^ 0x1e ^ 0x4e, which is c ^ 0x50.
	 */
	private static char[] toCharArray(String str)
	{
		char chr[] = str.toCharArray();
		if (chr.length == 1)
			chr[0] = (char)(0x1e ^ chr[0]);
		return chr;
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5: 0x4e, 0x21, 0x64, 0x2a,
	 * 0x1e, and then the cycle repeats, so position 7 uses 0x64. The array is changed in place.
	 * The result is interned, so equal texts share one String instance. Because XOR undoes itself,
	 * running the routine twice restores the input.
	 */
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
