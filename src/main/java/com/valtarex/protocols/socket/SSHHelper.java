/*
 * Builds an X509 certificate around an SSH server's public key. It connects to the given host and
 * port, runs the transport through boot and key exchange, and reads the key that the event adapter
 * captured. It rebuilds that key as an RSA key through KeyFactory and has PKIHelper generate a
 * certificate from it and a local private key. createSshProperties supplies the transport
 * preferences, while seedSecureRandom and getRandomSeed keep the static random source and seed
 * that every call shares; these must be ready before the transport is created. Failures are logged
 * and give a null result.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper
{
    /**
     * Returns null rather than throwing when the connection, key exchange or certificate step
     * fails, and every such failure is logged.
     */
    public static X509Certificate getSshServerPubKeyCertificate(String commonName, String host, int sshPort)
    {
        X509Certificate certificate = null;
        Socket sshSocket = null;
        SSH2Transport transport = null;
        try
        {
            SSH2Preferences prefs = new SSH2Preferences(createSshProperties(host));

            // This must run before the transport is constructed, because the transport receives
            // m_secureRandom, which stays null until the first seeding.
            seedSecureRandom();

            Trace.logFine(encodedStrings[97], encodedStrings[74] + commonName + encodedStrings[89] + host
                    + "" + sshPort);
            NetworkConnection connection = NetworkConnection.open(host, sshPort);
            transport = new SSH2Transport(connection, prefs, m_secureRandom);
            Trace.logFine(encodedStrings[76], encodedStrings[79] + commonName);

            // The adapter is attached before boot so it receives the events raised during key
            // exchange; the public key is read from it afterwards.
            HelperSSH2TransportEventAdapter eventAdapter = new HelperSSH2TransportEventAdapter();
            transport.setEventHandler(eventAdapter);

            try
            {
                Trace.logFine(encodedStrings[96], encodedStrings[91]);
                transport.boot();
                Trace.logFine(encodedStrings[95], encodedStrings[93]);
                // Blocks until key exchange finishes, and only after that does the adapter hold
                // the key read below.
                transport.waitForKEXComplete();

                // The cast assumes an RSA key; any other key type throws ClassCastException, which
                // the inner catch logs, leaving the result null.
                RSAPublicKey rsaPublicKey = (RSAPublicKey)eventAdapter.getPublicKey();

                KeyFactory factory = KeyFactory.getInstance(encodedStrings[78]);
                // The modulus and exponent are copied into a spec and passed through KeyFactory,
                // so the key used below is an object created by the factory's provider.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                PublicKey publicKey = factory.generatePublic(spec);
                KeyPair cmcKeyPair = PKIHelper.getKeyPair();
                // The SSH server's public key is paired with the private key from PKIHelper, and
                // the certificate built next is given this mixed pair.
                KeyPair sshKeyPair = new KeyPair(publicKey, cmcKeyPair.getPrivate());
                // The subject is a fixed table prefix followed by commonName.
                certificate = PKIHelper.generateCertificate(encodedStrings[94] + commonName, sshKeyPair);
                Trace.logFine(encodedStrings[73], encodedStrings[77]);
            }
            catch (Exception e)
            {
                // Any failure once the transport exists ends up here; the outer finally still
                // disconnects it.
                Trace.logError(encodedStrings[88], encodedStrings[71] + commonName + encodedStrings[84]+ e.getMessage(), e);
            }
        }
        catch (IOException e)
        {
            // Catches I/O errors from the steps before the inner try, and the certificate stays
            // null.
            Trace.logError(encodedStrings[80], encodedStrings[81] + e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The transport is null when opening the connection or building the transport
                // failed, so there is nothing to disconnect.
                if (transport != null)
                {
                    transport.normalDisconnect(encodedStrings[90]);
                }
            }
            finally
            {
                // The nested finally runs this cleanup even if normalDisconnect throws.
                if (sshSocket != null)
                {
                    try
                    {
                        sshSocket.close();
                    }
                    catch (IOException e)
                    {
                        Trace.logError(encodedStrings[86], encodedStrings[72] + e.getMessage(), e);
                    }
                }
            }
        }
        return certificate;
    }

    /**
     * Builds the SSH2Preferences input as key/value pairs taken from the string table; only the
     * host comes from the caller, and several keys get the literal empty string.
     */
    private static Properties createSshProperties(String host)
    {
        Properties prop = new Properties();
        prop.put(encodedStrings[32], encodedStrings[48]);
        prop.put(encodedStrings[15], encodedStrings[33]);
        prop.put(encodedStrings[53], encodedStrings[9]);
        prop.put(encodedStrings[39], encodedStrings[58]);
        prop.put(encodedStrings[69], encodedStrings[70]);
        prop.put(encodedStrings[23], encodedStrings[28]);
        prop.put(encodedStrings[2], encodedStrings[54]);
        prop.put(encodedStrings[3], encodedStrings[42]);
        prop.put(encodedStrings[20], "");
        prop.put(encodedStrings[59], "");
        // The library computes this value from table entries and the numbers 1 and 0.
        prop.put(encodedStrings[44], SSH2.getPackageVersion(encodedStrings[10], 1, 0,encodedStrings[60]));
        prop.put(encodedStrings[25], encodedStrings[66]);
        prop.put(encodedStrings[43], host);
        prop.put(encodedStrings[31], encodedStrings[8]);
        prop.put(encodedStrings[63], encodedStrings[16]);
        prop.put(encodedStrings[21], encodedStrings[51]);
        prop.put(encodedStrings[35], encodedStrings[4]);
        prop.put(encodedStrings[27], encodedStrings[11]);
        prop.put(encodedStrings[7], encodedStrings[36]);
        prop.put(encodedStrings[67], encodedStrings[41]);
        prop.put(encodedStrings[68], encodedStrings[45]);
        prop.put(encodedStrings[29], "");
        prop.put(encodedStrings[46], encodedStrings[19]);
        prop.put(encodedStrings[24], encodedStrings[30]);
        prop.put(encodedStrings[17], encodedStrings[22]);
        prop.put(encodedStrings[5], "");
        prop.put(encodedStrings[62], "");
        prop.put(encodedStrings[12], "");
        prop.put(encodedStrings[26], encodedStrings[34]);
        prop.put(encodedStrings[57], encodedStrings[13]);
        prop.put(encodedStrings[47], encodedStrings[56]);
        prop.put(encodedStrings[14], encodedStrings[49]);
        prop.put(encodedStrings[37], encodedStrings[61]);
        prop.put(encodedStrings[38], encodedStrings[40]);
        prop.put(encodedStrings[64], "");
        prop.put(encodedStrings[18], "");
        prop.put(encodedStrings[6], encodedStrings[55]);
        prop.put(encodedStrings[52], encodedStrings[50]);
        // One more key is added only while tracing is on, so the preferences differ with the Trace
        // setting.
        if (Trace.isTraceEnabled())
        {
            prop.put(encodedStrings[65], "");
        }
        return prop;
    }

    /**
     * Seeds the shared m_secureRandom: the first call creates it and later calls reseed it, while
     * the pad seed is refreshed on every call.
     */
    private static void seedSecureRandom()
    {
        RandomSeed seed = getRandomSeed();
        if (m_secureRandom == null)
        {
            // The first seed is a full 20 bytes taken with the blocking call, however many bits
            // the seed reports as available.
            byte[] temp = seed.getBytesBlocking(20, false);
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(temp));
            // When SSLHelper.controlFlag is nonzero, the new generator gets a second seed straight
            // away, sized the same way as on later calls.
            if (SSLHelper.controlFlag != 0)
            {
                int available = seed.getAvailableBits() / 8;
                available = available > 20 ? 20 : available;
                temp = seed.getBytesBlocking(available);
                m_secureRandom.setSeed(temp);
            }
        }
        else
        {
            // Available bits are turned into whole bytes and capped at 20: 100 bits give 12 bytes,
            // 400 bits give 50, which is cut to 20, and fewer than 8 bits give 0.
            int available = seed.getAvailableBits() / 8;
            available = available > 20 ? 20 : available;
            byte[] temp = seed.getBytesBlocking(available);
            m_secureRandom.setSeed(temp);
        }
        // This runs on both paths, so each call gives the padding source 20 fresh bytes from the
        // seed.
        m_secureRandom.setPadSeed(seed.getBytes(20));
    }

    /**
     * Creates the single shared RandomSeed on first use; its constructor receives table entry 1
     * first and entry 0 second.
     */
    private static RandomSeed getRandomSeed()
    {
        if (m_randomSeed == null)
        {
            m_randomSeed = new RandomSeed(encodedStrings[1], encodedStrings[0]);
        }
        return m_randomSeed;
    }

    /**
     * Only one-character strings are changed, by XOR with 0xf; all others pass through unchanged.
     */
    private static char[] xorEncode(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    // Reverses the position-dependent XOR applied to the string table entries
    private static String xorDecode(char[] chars)
    {
        // The keys cycle with period five, so index 7 gives 7 % 5 = 2 and key 34. Interning makes
        // equal entries share one String instance.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Shared by all calls and created on first use by getRandomSeed; because it is public, other
     * code can replace it.
     */
    public static RandomSeed m_randomSeed;

    /**
     * Stays null until seedSecureRandom first runs, and after that the same instance is reseeded
     * on every certificate request.
     */
    public static SecureRandomAndPad m_secureRandom;

    /**
     * Entries are used by position throughout the class, so reordering them changes every
     * property, log text and seed argument that is looked up.
     */
    private static final String encodedStrings[] = {
            xorDecode(xorEncode("z-G!  ;C9k:$")),
            xorDecode(xorEncode("z-G! '(L3`8")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("&,P!j'dJ8|!dI2vx(N0`' V?b&")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("':Cz|=(\020z:d{\016%|4dQ?ngd\020b9")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("\007\032c")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("\026\007\037")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode(""))
    };

}
