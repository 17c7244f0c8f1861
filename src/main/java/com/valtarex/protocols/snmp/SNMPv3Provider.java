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

    public void setTargetAddress(SNMPv3TargetAddress snmpv3targetaddress)
    {
        targetAddress = snmpv3targetaddress;
    }

    public ResponseEvent sentEvent(SNMPv3TargetAddress snmpv3targetaddress, List<VariableBinding> list)
        throws IOException
    {
        String s = getAddressKey(snmpv3targetaddress);
        PDU pdu = null;
        Target target = createTarget(s, snmpv3targetaddress);
        ResponseEvent responseevent = sendPdu(snmpv3targetaddress.getOid(), target, snmpv3targetaddress.getPduType(), list);
        return responseevent;
    }

    private Target createTarget(String s, SNMPv3TargetAddress snmpv3targetaddress)
        throws IOException
    {
        Target target = null;
        Address address = GenericAddress.parse(s);
        MPv3 mpv3 = null;
        USM usm = null;
        UsmUser usmuser = null;
        TransportMapping transportmapping = new DefaultUdpTransportMapping();
        disconnect();
        snmp = new Snmp(transportmapping);
        if(snmpv3targetaddress.getSnmpVersion().equalsIgnoreCase(encodedStrings[6]))
        {
            SecurityProtocols.getInstance().addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
            usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
            SNMPv3SecureTargetAddress snmpv3securetargetaddress = (SNMPv3SecureTargetAddress)snmpv3targetaddress;
            usmuser = createUser(snmpv3securetargetaddress);
            usm.addUser(new OctetString(snmpv3securetargetaddress.getUserName()), usmuser);
            target = createUserTarget(address, snmpv3securetargetaddress);
        } else
        {
            target = createCommunityTarget(address, snmpv3targetaddress.getSnmpVersion(), snmpv3targetaddress.getComunity());
        }
        transportmapping.listen();
        return target;
    }

    private UsmUser createUser(SNMPv3SecureTargetAddress snmpv3securetargetaddress)
    {
        UsmUser usmuser = null;
        if(1 == snmpv3securetargetaddress.getSecureLevel())
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), null, null, null, null);
        else
        if(2 == snmpv3securetargetaddress.getSecureLevel())
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), snmpv3securetargetaddress.getAuthID(), new OctetString(snmpv3securetargetaddress.getAuthPassword()), null, null);
        else
            usmuser = new UsmUser(new OctetString(snmpv3securetargetaddress.getSecurityName()), snmpv3securetargetaddress.getAuthID(), new OctetString(snmpv3securetargetaddress.getAuthPassword()), snmpv3securetargetaddress.getPrivDESID(), new OctetString(snmpv3securetargetaddress.getPrivPassword()));
        return usmuser;
    }

    public void disconnect()
    {
        if(null == snmp)
            return;
        try
        {
            snmp.close();
        }
        catch(IOException ioexception)
        {
            Trace.logError(encodedStrings[0], ioexception.getMessage());
        }
    }

    private String getAddressKey(SNMPv3TargetAddress snmpv3targetaddress)
    {
        String s = null;
        String s1 = null;
        if(null != snmpv3targetaddress.getProtocol() && !"".equals(snmpv3targetaddress.getProtocol()))
            s = snmpv3targetaddress.getProtocol();
        else
            s = encodedStrings[7];
        if(null != snmpv3targetaddress.getPort() && !"".equals(snmpv3targetaddress.getPort()))
            s1 = snmpv3targetaddress.getPort();
        else
            s1 = encodedStrings[8];
        return s + ":" + snmpv3targetaddress.getIp() + "/" + s1;
    }

    private ResponseEvent sendPdu(ArrayList<String> arraylist, Target target, int i, List<VariableBinding> list)
        throws IOException
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        if(null == target)
            return null;
        Object obj = null;
        if(3 == target.getVersion())
            obj = new ScopedPDU();
        else
            obj = new PDU();
        ((PDU) (obj)).setType(i);
        bindingsBlock:
        {
            // -93 is a SET request: the given bindings are sent as they are
            if(i == -93)
            {
                ((PDU) (obj)).addAll(list);
                if(!stopFlag)
                    break bindingsBlock;
            }
            for(String s : arraylist)
            {
                ((PDU) (obj)).add(new VariableBinding(new OID(s)));
                if(stopFlag)
                    break;
            }
        }
        Object obj1 = null;
        return snmp.send(((PDU) (obj)), target);
    }

    private CommunityTarget createCommunityTarget(Address address, String s, String s1)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        CommunityTarget communitytarget = new CommunityTarget();
        communitytarget.setCommunity(new OctetString(s1));
        communitytarget.setAddress(address);
        communitytarget.setRetries(2);
        communitytarget.setTimeout(2000L);
        int i = 0;
        versionBlock:
        {
            if(s.equalsIgnoreCase(encodedStrings[3]))
            {
                i = 0;
                if(!stopFlag)
                    break versionBlock;
            }
            if(s.equalsIgnoreCase(encodedStrings[5]))
            {
                i = 1;
                if(!stopFlag)
                    break versionBlock;
            }
            if(s.equalsIgnoreCase(encodedStrings[1]))
            {
                i = 1;
                if(!stopFlag)
                    break versionBlock;
            }
            if(s.equalsIgnoreCase(encodedStrings[2]))
            {
                i = 1;
                if(!stopFlag)
                    break versionBlock;
            }
            throw new UnsupportedOperationException(encodedStrings[4] + s);
        }
        communitytarget.setVersion(i);
        return communitytarget;
    }

    private Target createUserTarget(Address address, SNMPv3SecureTargetAddress snmpv3securetargetaddress)
    {
        UserTarget usertarget = new UserTarget();
        usertarget.setVersion(3);
        usertarget.setSecurityLevel(snmpv3securetargetaddress.getSecureLevel());
        usertarget.setSecurityName(new OctetString(snmpv3securetargetaddress.getSecurityName()));
        usertarget.setRetries(snmpv3securetargetaddress.getRetries());
        usertarget.setTimeout(snmpv3securetargetaddress.getTimeoutMs());
        usertarget.setAddress(address);
        return usertarget;
    }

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
            case 0: // '\0'
                c1 = '\004';
                break;

            case 1: // '\001'
                c1 = '\031';
                break;

            case 2: // '\002'
                c1 = '\013';
                break;

            case 3: // '\003'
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

    public static final String SNMP_VERSION3;
    private Snmp snmp;
    private SNMPv3TargetAddress targetAddress;
    private static final String encodedStrings[];
    private static final OID usmStatsWrongDigestsOid;
    private static final OID usmStatsUnknownUserNamesOid;
    private static final OID usmStatsUnsupportedSecLevelsOid;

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
