/*
 * Maps connection message codes to display text. Entries are decoded once at class load with the
 * same position-keyed XOR routine as AsmpErrorStatus, but this class uses keys 0x17, 0x30, 0x1b,
 * 0x09 and 0x1a, plus 0x1a for one-character literals.
 */
package com.valtarex.protocols.asmp;

public class AsmpMessageCode
{
    public static final int CONNECTION_REJECT = 1;
    public static final int CONNECTION_REBOOT = 2;

    private static final String[] messages = 
	{
		decodeString(toCharArray("B^pgu`^;d\177dCzn\1777Stm\177")),//0
		decodeString(toCharArray("CX~){g@w`{yS~)hrZ~jnrT;}rr\020xftyUx}sx^")),//1
		decodeString(toCharArray("CX~){g@w`{yS~)sd\020ilicQi}syW"))//2
	};
	
    public static String getErrorStatusMessage(int mesgCode)
	{
	   // Any code other than 1 or 2, including 0 and negative values, returns entry 0, so the
	   // result is never null.
	   switch(mesgCode)
		{
        case CONNECTION_REJECT:
            return (messages[1]);
        case CONNECTION_REBOOT:
            return(messages[2]);
		default:
			return(messages[0]);
		}
	}

	private static char[] toCharArray(String str)
	{
		char chr[] = str.toCharArray();
		if (chr.length == 1)
			chr[0] = (char)(0x1a ^ chr[0]);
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
				case 0: mod = 0x17; break;
				case 1: mod = 0x30; break;
				case 2: mod = 0x1b; break;
				case 3: mod = 0x9; break;
				default: mod = 0x1a;
			}
			chr[i] ^= mod;
		}
		return new String(chr).intern();
	}
}
