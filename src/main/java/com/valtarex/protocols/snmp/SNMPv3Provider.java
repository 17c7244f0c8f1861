/*
 * Sends a single SNMP request to an agent described by an SNMPv3TargetAddress, using SNMP4J. Each
 * call to sentEvent builds an address string, replaces the Snmp session held in the snmp field
 * with one on a new UDP transport, and picks between a USM user target for version 3 and a
 * community target for older versions. It then builds a PDU of the requested type and sends it
 * synchronously. The session stays open after the send until disconnect or the next send closes
 * it.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv3Provider
{

    public SNMPv3Provider()
    {
        snmp = null;
    }

    public SNMPv3TargetAddress getTargetAddress()
    {
        return targetAddress;
    }

    public void setTargetAddress(SNMPv3TargetAddress targetAddress)
    {
        this.targetAddress = targetAddress;
    }

    /**
     * Each call closes the previous session and opens a new one, so calls on one instance must not
     * overlap.
     */
    public ResponseEvent sentEvent(SNMPv3TargetAddress targetAddress, List<VariableBinding> bindings)
        throws IOException
    {
        String addressKey = getAddressKey(targetAddress);
        Target target = createTarget(addressKey, targetAddress);
        return sendPdu(targetAddress.getOid(), target, targetAddress.getPduType(), bindings);
    }

    private Target createTarget(String addressKey, SNMPv3TargetAddress targetAddress)
        throws IOException
    {
        Target target = null;
        // GenericAddress.parse expects the "protocol:host/port" form built by getAddressKey.
        Address address = GenericAddress.parse(addressKey);
        USM usm = null;
        UsmUser usmuser = null;
        TransportMapping transportmapping = new DefaultUdpTransportMapping();
        // The old session is closed before the snmp field is replaced, so its transport is not
        // left open.
        disconnect();
        snmp = new Snmp(transportmapping);
        // Entry 6 is built from the same encoded text as SNMP_VERSION3, so this branch is the
        // version 3 path.
        if(targetAddress.getSnmpVersion().equalsIgnoreCase(encodedStrings[6]))
        {
            SecurityProtocols.getInstance().addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
            // The USM and its protocol set are registered in SNMP4J's process-wide singletons, so
            // every v3 send adds them again to shared state.
            usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
            // The version 3 path requires the address to be an SNMPv3SecureTargetAddress; any
            // other subtype fails this cast with ClassCastException.
            SNMPv3SecureTargetAddress snmpv3securetargetaddress = (SNMPv3SecureTargetAddress)targetAddress;
            usmuser = createUser(snmpv3securetargetaddress);
            usm.addUser(new OctetString(snmpv3securetargetaddress.getUserName()), usmuser);
            target = createUserTarget(address, snmpv3securetargetaddress);
        } else
        {
            target = createCommunityTarget(address, targetAddress.getSnmpVersion(), targetAddress.getComunity());
        }
        // The transport starts listening only after the target is ready, so it can receive the
        // response to the send that follows.
        transportmapping.listen();
        return target;
    }

    /**
     * Builds the USM user from the security level: no auth or privacy keys for NOAUTH_NOPRIV, auth
     * protocol and passphrase for AUTH_NOPRIV, and auth plus privacy for any other level.
     */
    private UsmUser createUser(SNMPv3SecureTargetAddress snmpv3securetargetaddress)
    {
        UsmUser usmuser = null;
        if(SecurityLevel.NOAUTH_NOPRIV == snmpv3securetargetaddress.getSecureLevel())
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), null, null, null, null);
        else
        if(SecurityLevel.AUTH_NOPRIV == snmpv3securetargetaddress.getSecureLevel())
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), snmpv3securetargetaddress.getAuthID(), new OctetString(snmpv3securetargetaddress.getAuthPassword()), null, null);
        else
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), snmpv3securetargetaddress.getAuthID(), new OctetString(snmpv3securetargetaddress.getAuthPassword()), snmpv3securetargetaddress.getPrivDESID(), new OctetString(snmpv3securetargetaddress.getPrivPassword()));
        return usmuser;
    }

    public void disconnect()
    {
        // Does nothing when no session has been opened yet.
        if(null == snmp)
            return;
        try
        {
            snmp.close();
        }
        catch(IOException ioexception)
        {
            // A close failure is logged through Trace instead of thrown, so callers of disconnect
            // and createTarget go on.
            Trace.logError(encodedStrings[0], ioexception.getMessage());
        }
    }

    /**
     * Builds the SNMP4J address string, using the defaults in entries 7 and 8 when protocol or
     * port is null or empty.
     */
    private String getAddressKey(SNMPv3TargetAddress snmpv3targetaddress)
    {
        String protocol = null;
        String port = null;
        if(null != snmpv3targetaddress.getProtocol() && !"".equals(snmpv3targetaddress.getProtocol()))
            protocol = snmpv3targetaddress.getProtocol();
        else
            protocol = encodedStrings[7];
        if(null != snmpv3targetaddress.getPort() && !"".equals(snmpv3targetaddress.getPort()))
            port = snmpv3targetaddress.getPort();
        else
            port = encodedStrings[8];
        return protocol + ":" + snmpv3targetaddress.getIp() + "/" + port;
    }

    private ResponseEvent sendPdu(ArrayList<String> oids, Target target, int pduType, List<VariableBinding> bindings)
        throws IOException
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        // A null target yields a null result rather than an exception.
        if(null == target)
            return null;
        PDU pdu = null;
        // Version 3 targets need a ScopedPDU, which carries context fields; the other versions use
        // a plain PDU.
        if(SnmpConstants.version3 == target.getVersion())
            pdu = new ScopedPDU();
        else
            pdu = new PDU();
        pdu.setType(pduType);
        bindingsBlock:
        {
            // a SET request: the given bindings are sent as they are
            if(pduType == PDU.SET)
            {
                pdu.addAll(bindings);
                if(!stopFlag)
                    break bindingsBlock;
            }
            // For request types other than SET, each OID becomes a binding with no value, which is
            // the form GET-style requests take.
            for(String oid : oids)
            {
                pdu.add(new VariableBinding(new OID(oid)));
                if(stopFlag)
                    break;
            }
        }
        // The send is synchronous; in SNMP4J the returned event carries a null response when the
        // agent does not answer before timeout and retries run out.
        return snmp.send(pdu, target);
    }

    private CommunityTarget createCommunityTarget(Address address, String snmpVersion, String community)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        CommunityTarget communitytarget = new CommunityTarget();
        communitytarget.setCommunity(new OctetString(community));
        communitytarget.setAddress(address);
        // Two retries at 2000 ms each mean up to three attempts and about six seconds before
        // giving up.
        communitytarget.setRetries(2);
        communitytarget.setTimeout(2000L);
        int version = SnmpConstants.version1;
        versionBlock:
        {
            // Entry 3 selects version 1, and entries 5, 1 and 2 all select version 2c.
            if(snmpVersion.equalsIgnoreCase(encodedStrings[3]))
            {
                version = SnmpConstants.version1;
                if(!stopFlag)
                    break versionBlock;
            }
            if(snmpVersion.equalsIgnoreCase(encodedStrings[5]))
            {
                version = SnmpConstants.version2c;
                if(!stopFlag)
                    break versionBlock;
            }
            if(snmpVersion.equalsIgnoreCase(encodedStrings[1]))
            {
                version = SnmpConstants.version2c;
                if(!stopFlag)
                    break versionBlock;
            }
            if(snmpVersion.equalsIgnoreCase(encodedStrings[2]))
            {
                version = SnmpConstants.version2c;
                if(!stopFlag)
                    break versionBlock;
            }
            // Any other version string throws UnsupportedOperationException, whose message is the
            // entry 4 prefix followed by the rejected value.
            throw new UnsupportedOperationException(encodedStrings[4] + snmpVersion);
        }
        communitytarget.setVersion(version);
        return communitytarget;
    }

    /**
     * Unlike community targets, retries and timeout come from the address object, not from fixed
     * values.
     */
    private Target createUserTarget(Address address, SNMPv3SecureTargetAddress snmpv3securetargetaddress)
    {
        UserTarget usertarget = new UserTarget();
        usertarget.setVersion(SnmpConstants.version3);
        usertarget.setSecurityLevel(snmpv3securetargetaddress.getSecureLevel());
        usertarget.setSecurityName(new OctetString(snmpv3securetargetaddress.getSecurityName()));
        usertarget.setRetries(snmpv3securetargetaddress.getRetries());
        usertarget.setTimeout(snmpv3securetargetaddress.getTimeoutMs());
        usertarget.setAddress(address);
        return usertarget;
    }

    /**
     * Only one-character inputs get an extra XOR with 0xf before decode.
     */
    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0xf;
        return ac;
    }

    // XOR-decodes an entry of the string table
    private static String decode(char ac[])
    {
        // Each character is XORed in place with a key chosen by its position modulo 5.
        char ac1[] = ac;
        int i = ac1.length;
        for(int j = 0; j < i; j++)
        {
            char ac2[] = ac1;
            int k = j;
            char c = ac2[k];
            char c1;
            switch(j % 5)
            {
            case 0:
                c1 = '\004';
                break;

            case 1:
                c1 = '\031';
                break;

            case 2:
                c1 = '\013';
                break;

            case 3:
                c1 = 'T';
                break;

            default:
                c1 = '\017';
                break;
            }
            ac2[k] = (char)(c ^ c1);
        }

        return (new String(ac1)).intern();
    }

    /**
     * Public constant for the version string that selects the version 3 path in createTarget.
     */
    public static final String SNMP_VERSION3;
    /**
     * Current session; replaced on each send and closed by disconnect.
     */
    private Snmp snmp;
    private SNMPv3TargetAddress targetAddress;
    private static final String encodedStrings[];
    private static final OID usmStatsWrongDigestsOid;
    private static final OID usmStatsUnknownUserNamesOid;
    private static final OID usmStatsUnsupportedSecLevelsOid;

    /**
     * The version constant and all nine table entries are set before the table is published; the
     * three usmStats OIDs are copies of SNMP4J constants.
     */
    static 
    {
        String as[] = new String[9];
        SNMP_VERSION3 = decode(toXorChars("r*"));
        as[0] = decode(toXorChars(""));
        as[1] = decode(toXorChars("r+"));
        as[2] = decode(toXorChars("6z"));
        as[3] = decode(toXorChars("r("));
        as[4] = decode(toXorChars("Qwx!\177tvy j`9X\032BT9}1}wpd:5$"));
        as[5] = decode(toXorChars("r+h"));
        as[6] = decode(toXorChars("r*"));
        as[7] = decode(toXorChars("q}{"));
        as[8] = decode(toXorChars("5/:"));
        encodedStrings = as;
        usmStatsWrongDigestsOid = new OID(SnmpConstants.usmStatsWrongDigests);
        usmStatsUnknownUserNamesOid = new OID(SnmpConstants.usmStatsUnknownUserNames);
        usmStatsUnsupportedSecLevelsOid = new OID(SnmpConstants.usmStatsUnsupportedSecLevels);
    }
}
