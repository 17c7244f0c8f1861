/*
 * Holds SNMPv3 connection settings on top of the base target: user and security names, passwords,
 * an authentication type and a privacy type as strings, and a numeric security level. It turns the
 * type strings into SNMP4J protocol OIDs. getAuthID and getPrivDESID return an OID stored through
 * setAuthID or setPrivDESID when one is present. Otherwise they pick one by comparing the stored
 * string with entries of the class's string table, or with SnmpPeer.enumSNMPv3PrivType values.
 * setSecurityLevel maps a level name to 1, 2 or 3, and the string table is built once at class
 * load and shared by all instances.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress
{

    /**
     * Security level as a small number. It is 1 unless the full constructor, setSecureLevel or
     * setSecurityLevel changes it, and setSecurityLevel itself only ever stores 1, 2 or 3.
     */
    private int secureLevel = 1;
    private String securityName;
    private String userName;
    private String authPassword;
    private String privPassword;
    private String authType;
    private String privDES;
    private OID authID;
    private OID privDESID;
    /**
     * Separate from the base class field of the same name; the overridden getter and setter below
     * read and write only this one, not the value the base constructor sets.
     */
    private String snmpVersion;

    /**
     * Leaves the user name, security name, passwords and privDES null, so getPrivDESID returns
     * PrivDES.ID unless a setter runs first.
     */
    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid)
    {
        super(ip, oid);
        this.authType = encodedStrings[2];
        this.snmpVersion = encodedStrings[3];
    }

    public SNMPv3SecureTargetAddress(
        String ip,
        ArrayList<String> oid,
        int pduType,
        int secureLevel,
        String userName,
        String securityName,
        String authPassword,
        String privPassword,
        String authType,
        String privDES)
    {
        super(ip, oid);
        // authType from the table is overwritten by the argument a few lines below, while
        // snmpVersion keeps the table value because no argument covers it.
        this.authType = encodedStrings[9];
        this.snmpVersion = encodedStrings[8];
        this.pduType = pduType;
        this.secureLevel = secureLevel;
        this.userName = userName;
        this.securityName = securityName;
        this.authPassword = authPassword;
        this.privPassword = privPassword;
        this.authType = authType;
        this.privDES = privDES;
    }

    @Override
    public String getSnmpVersion()
    {
        return this.snmpVersion;
    }

    @Override
    public void setSnmpVersion(String snmpversion)
    {
        this.snmpVersion = snmpversion;
    }

    public String getAuthType()
    {
        return authType;
    }

    public String getPrivDES()
    {
        return privDES;
    }

    public void setPrivDES(String privDES)
    {
        this.privDES = privDES;
    }

    public void setAuthType(String authType)
    {
        this.authType = authType;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getSecureLevel()
    {
        return secureLevel;
    }

    public void setSecureLevel(int secureLevel)
    {
        this.secureLevel = secureLevel;
    }

    public String getSecurityName()
    {
        return securityName;
    }

    public void setSecurityName(String securityName)
    {
        this.securityName = securityName;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    public String getPrivPassword()
    {
        return privPassword;
    }

    public void setPrivPassword(String privPassword)
    {
        this.privPassword = privPassword;
    }

    /**
     * A stored OID wins; otherwise the OID is derived on every call and never cached. The stored
     * string is the argument of equals, so a null authType reaches the else branch and yields
     * AuthMD5.ID instead of throwing.
     */
    public OID getAuthID()
    {
        if(null != this.authID) {
            return this.authID;
        }
        OID result = null;
        if(encodedStrings[1].equals(this.authType)) {
            result = AuthMD5.ID;
        }
        else if (encodedStrings[0].equals(this.authType)) {
                result = AuthSHA.ID;
        }
        else {
            result = AuthMD5.ID;
        }
        return result;
    }

    /**
     * Same pattern as getAuthID: a stored OID wins, otherwise the AES enum values are tried in the
     * order 128, 192, 256, then the table entry. Anything else, including null, yields PrivDES.ID,
     * so the result is never null.
     */
    public OID getPrivDESID()
    {
        if(null != this.privDESID) {
            return this.privDESID;
        }
        OID result = null;
        if(SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(this.privDES)) {
            result = PrivAES128.ID;
        }
        else if(SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(this.privDES)) {
            result = PrivAES192.ID;
        }
        else if(SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(this.privDES)) {
            result = PrivAES256.ID;
        }
        else if(encodedStrings[10].equals(this.privDES)) {
            result = PrivDES.ID;
        }
        else{
            result = PrivDES.ID;
        }
        return result;
    }

    public void setAuthID(OID authID)
    {
        this.authID = authID;
    }

    public void setPrivDESID(OID privDESID)
    {
        this.privDESID = privDESID;
    }

    /**
     * Matches level case-insensitively against three table entries in turn. A null level matches
     * none, since equalsIgnoreCase(null) is false, and throws with the text null appended to the
     * message prefix.
     */
    public void setSecurityLevel(String level)
    {
        if(encodedStrings[4].equalsIgnoreCase(level)) {
                this.secureLevel = 1;
        }
        else if(encodedStrings[7].equalsIgnoreCase(level)) {
                this.secureLevel = 2;
        }
        else if(encodedStrings[5].equalsIgnoreCase(level)) {
                this.secureLevel = 3;
        }
        else {
            throw new UnsupportedOperationException((new StringBuilder()).append(encodedStrings[6]).append(level).toString());
        }
    }

    /**
     * Only a one-character input is altered here, by XOR with '$'; longer inputs pass through
     * unchanged to xorDecode.
     */
    private static char[] xorDecodeChars(String base64data) {
        char[] data = base64data.toCharArray();
        if( data.length == 1 ) {
            data[0] = (char)(data[0]^'$');
        }
        return data;
    }

    // Decode strings using xor and intern as they don't change in the life time of the application
    private static String xorDecode(char[] data) {
        // Each char is XORed with the key char at position i mod 5, so index 7 uses key char 2;
        // the array passed in is changed in place.
        for (int i = 0, len = data.length; len > i; i++) {
            data[i] = (char)(data[i] ^ ("\u0011@\u0018N$".charAt(i % "\u0011@\u0018N$".length())));
        }
        return new String(data).intern();
    }

    // Create the array of strings
    private static final String[] encodedStrings = {
        xorDecode(xorDecodeChars("B\010Y")),
        xorDecode(xorDecodeChars("\\\004-")),
        xorDecode(xorDecodeChars("\\\004-")),
        xorDecode(xorDecodeChars("gs")),
        xorDecode(xorDecodeChars("\177/Y;Py\016w\036Vx6")),
        xorDecode(xorDecodeChars("p5l&tc)n")),
        xorDecode(xorDecodeChars("D.k;Ta/j:Au`k+Gd2q:]1,}8A}z8")),
        xorDecode(xorDecodeChars("p5l&j~\020j'R")),
        xorDecode(xorDecodeChars("gs")),
        xorDecode(xorDecodeChars("\\\004-")),
        xorDecode(xorDecodeChars("U\005K")) 
    };

}
