/*
 * Supplies one fixed private key and certificate chain to a JSSE handshake. Both key lookups
 * ignore the alias they are given and return the pair passed to the constructor. The alias methods
 * return fixed entries of a string table built when the class loads.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class CertificateKeyManager implements X509KeyManager
{
    public X509Certificate[] getCertificateChain(String s)
    {
        // A null chain becomes an empty array, so callers never get null from this method.
        if (certificateChain == null)
            return (new X509Certificate[0]);
        else
        {
            return certificateChain;
        }
    }

    public PrivateKey getPrivateKey(String s)
    {
        return privateKey;
    }

    /**
     * Key types, issuers and socket are ignored, and the client alias is always table entry 3.
     */
    public String chooseClientAlias(String keyType[], Principal issuers[], Socket socket)
    {
        return encodedStrings[3];
    }

    public String chooseServerAlias(String aliasName, Principal principals[], Socket socket)
    {
        return encodedStrings[1];
    }

    /**
     * A fresh one-element array is built on each call, so a caller that changes it leaves the
     * table untouched.
     */
    public String[] getClientAliases(String s, Principal principalArray[])
    {
        return (new String[] {encodedStrings[0]});
    }

    public String[] getServerAliases(String s, Principal principalArray[])
    {
        return (new String[] {encodedStrings[2]});
    }

    private X509Certificate certificateChain[];
    private PrivateKey privateKey;

    CertificateKeyManager(PrivateKey privateKey, X509Certificate certificateChain[])
    {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    /**
     * Only a one-character string is changed, by XOR with 0x58; an empty or longer string comes
     * back as its own char array unchanged.
     */
    private static char[] xorEncode(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    // Reverses the position-dependent XOR applied to the string table entries
    private static String xorDecode(char[] chars)
    {
        // The key repeats every five characters; index 6, for example, gives 6 % 5 = 1 and key
        // 117. The array is changed in place, which does no harm because toCharArray returned a
        // new one.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Entries are read by position, so adding or removing one shifts every index the alias methods
     * use.
     */
    private static final String encodedStrings[] = {
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
    };

}
