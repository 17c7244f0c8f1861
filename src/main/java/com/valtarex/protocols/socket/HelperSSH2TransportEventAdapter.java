/*
 * Accepts an SSH2 server host key during key exchange only when it is an RSA key, and keeps the
 * key for later retrieval. The SSH2 transport calls kexAuthenticateHost, which stores the key in
 * publicKey before checking its type. getPublicKey therefore returns the last key read, even one
 * that was rejected.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter
{

  PublicKey publicKey;

    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        Trace.logFine(strings[6],strings[2]);
        try
        {
            // If the signature cannot supply a key, authentication fails here instead of throwing,
            // and publicKey keeps its previous value.
            publicKey = signature.getPublicKey();
        }
        catch (Exception e)
        {
            Trace.logError(strings[4],strings[3], e);

            return false;
        }

        try {
           // Only RSA keys return true; any other key type, or null, reaches the false return
           // below.
           if(publicKey instanceof RSAPublicKey){
           Trace.logFine(strings[7],strings[1]);
           return true;
           }
       } catch (Exception e) {
          throw e;
       }

       Trace.logFine(strings[5],strings[0]);

      return false;
    }

  public PublicKey getPublicKey()
  {
    return publicKey;
  }

	/**
	 * A single-character input gets one extra XOR here before decodeString applies its
	 * per-position key.
	 */
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x4d;
		}
		return chars;
	}

	/**
	 * Each character is XORed with a key picked by its index modulo 5, and the resulting string is
	 * interned.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 95;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] strings = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
};
}
