/*
 * Checks the Adsap2 message layer without a network. Each request and reply factory's output is
 * written with toByteArray and parsed back through Adsap2Message.readMessage, and the parsed
 * subclass and fields must match. Other tests give MessageField bytes that are too short or of the
 * wrong kind and expect null from its typed getters, or ExceptionRequestFailed from the message
 * accessors and field factories. Further tests corrupt single bytes of a valid frame and expect
 * the reader to refuse it, and pair every request type with every reply type to check that
 * isReplyValid accepts only the matching one.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Messages written and read back, the field conversions and the reader's and reply checks' refusals. */
class Adsap2MessageTest
{
    /**
     * Writes the message to bytes and reads it back, so every equality check covers both encoding
     * and decoding.
     */
    static Adsap2Message roundTrip(Adsap2Message message) throws Exception
    {
        return read(message.toByteArray());
    }

    /**
     * readMessage itself builds the concrete subclass, which is why callers can cast its result to
     * the type they wrote.
     */
    static Adsap2Message read(byte[] data) throws Exception
    {
        return Adsap2Message.readMessage(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    void everyMessageIsReadBackAsWritten() throws Exception
    {
        PublicKey publicKey = TestKeys.cert("client").getPublicKey();

        Adsap2SetCertificatesRequest set = (Adsap2SetCertificatesRequest)roundTrip(
                Adsap2SetCertificatesRequest.createSetCertificatesRequest(TestKeys.cert("server"),
                        TestKeys.cert("client"), TestKeys.key("client")));
        assertEquals(TestKeys.cert("server"), set.getTrustedCertificate());
        assertEquals(TestKeys.cert("client"), set.getIntermediaryCertificate());
        assertEquals(TestKeys.key("client"), set.getPrivateKey());

        Adsap2Message clear = roundTrip(Adsap2ClearCertificatesRequest.createClearCertificatesRequest());
        assertInstanceOf(Adsap2ClearCertificatesRequest.class, clear);
        assertEquals(0, clear.getNumberOfFields());

        assertEquals(TestKeys.cert("client"), ((Adsap2PreauthorizeRequest)roundTrip(
                Adsap2PreauthorizeRequest.createPreauthorizeRequest(TestKeys.cert("client")))).getSessionCertificate());

        Adsap2AuthorizeRequest byCert = (Adsap2AuthorizeRequest)roundTrip(
                Adsap2AuthorizeRequest.createAuthorizeRequest(TestKeys.cert("server")));
        assertEquals(TestKeys.cert("server"), byCert.getCertificate());

        Adsap2AuthorizeRequest byKey = (Adsap2AuthorizeRequest)roundTrip(
                Adsap2AuthorizeRequest.createAuthorizeRequest("änne", publicKey, "pw", new String[] {"x", "y"}));
        assertEquals("änne", byKey.getUsername());
        assertEquals(publicKey, byKey.getPublicKey());
        assertEquals("pw", byKey.getPassword());
        assertArrayEquals(new String[] {"x", "y"}, byKey.getTargetTypes());

        // Passing null target types still reads back as an empty array, not null.
        Adsap2AuthorizeRequest byAccount = (Adsap2AuthorizeRequest)roundTrip(
                Adsap2AuthorizeRequest.createAuthorizeRequest("bob", "pw2", "ldap", null));
        assertEquals("ldap", byAccount.getAccountType());
        assertEquals(0, byAccount.getTargetTypes().length);

        // The status -4 checks that a negative status survives the round trip.
        List<Adsap2StatusReply> replies = List.of(Adsap2StatusReply.createSetCertificatesReply(1),
                Adsap2StatusReply.createClearCertificatesReply(2), Adsap2PreauthorizeReply.createPreauthorizeReply(3),
                Adsap2AuthorizeReply.createAuthorizeReply(-4));
        for (Adsap2StatusReply reply : replies)
        {
            Adsap2StatusReply back = (Adsap2StatusReply)roundTrip(reply);
            assertEquals(reply.getClass(), back.getClass());
            assertEquals(reply.getCommandId(), back.getCommandId());
            assertEquals(reply.getStatus(), back.getStatus());
        }
    }

    @Test
    void fieldConversionsAndTheirFailures() throws Exception
    {
        // Long.MIN_VALUE sets only the sign bit, so it checks that all 8 bytes of a long come back
        // in order.
        assertEquals(Long.MIN_VALUE, MessageField.createMessageFieldLong(1, Long.MIN_VALUE).getLong());
        // 200 does not fit a signed byte, so the field keeps its low 8 bits and getByte returns
        // (byte)200, which is -56.
        assertEquals((byte)200, MessageField.createMessageFieldByte(1, 200).getByte());
        PublicKey publicKey = TestKeys.cert("client").getPublicKey();
        assertEquals(publicKey, MessageField.createMessageFieldPublicKey(1, publicKey).getX509PublicKey());

        // One byte is too short for a short, a long, a certificate or a key, so each of these
        // typed getters returns null instead of throwing.
        MessageField one = new MessageField(1, new byte[] {5});
        assertNull(one.getShort());
        assertNull(one.getLong());
        assertNull(new MessageField(1, new byte[0]).getByte());
        assertNull(one.getX509Cert());
        assertNull(one.getRSAPublicKey());
        assertNull(one.getPrivateKey());

        // an EC key is well encoded but is no RSA key
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        assertNull(new MessageField(1, ec.generateKeyPair().getPublic().getEncoded()).getRSAPublicKey());

        // At message level the same failures throw ExceptionRequestFailed: field 1 holds only one
        // byte, and field 2 does not exist.
        Adsap2Message message = new Adsap2Message(9, new Vector(List.of(one)));
        assertThrows(ExceptionRequestFailed.class, () -> message.getFieldDataShort(1));
        assertThrows(ExceptionRequestFailed.class, () -> message.getFieldDataX509Cert(1));
        assertThrows(ExceptionRequestFailed.class, () -> message.getFieldDataUTF(2));

        PrivateKey privateKey = TestKeys.key("client");
        // The encoded bytes come from a real key and only the declared format differs ("RAW"), yet
        // the factory must still refuse the key.
        PrivateKey raw = new PrivateKey()
        {
            public String getAlgorithm()
            {
                return "RSA";
            }

            public String getFormat()
            {
                return "RAW";
            }

            public byte[] getEncoded()
            {
                return privateKey.getEncoded();
            }
        };
        assertThrows(ExceptionRequestFailed.class, () -> MessageField.createMessageFieldPrivateKey(1, raw));
        // The proxy reports PKCS#8 as its format and returns null from every other method, and
        // this public key must be refused as well.
        assertThrows(ExceptionRequestFailed.class, () -> MessageField.createMessageFieldPublicKey(1, (PublicKey)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PublicKey.class},
                        (p, m, a) -> m.getName().equals("getFormat") ? "PKCS#8" : null)));
        assertThrows(ExceptionRequestFailed.class, () -> MessageField.createMessageFieldUTF(1, null));
    }

    @Test
    void theReaderRefusesABrokenFrame() throws Exception
    {
        byte[] good = Adsap2StatusReply.createClearCertificatesReply(1).toByteArray();
        // version, magic, length, final CR, command
        int[][] breaks = {{0, 2}, {3, 'x'}, {8, 0x7f}, {good.length - 1, 0}, {7, 5}};
        for (int[] b : breaks)
        {
            byte[] bad = good.clone();
            bad[b[0]] = (byte)b[1];
            assertThrows(ExceptionRequestFailed.class, () -> read(bad), "byte " + b[0]);
        }
        // The unaltered frame still parses, so each failure above comes from its one changed byte.
        // 130 is the command id the test expects for this reply.
        assertEquals(130, read(good).getCommandId());
    }

    @Test
    void onlyTheMatchingReplyIsValid() throws Exception
    {
        // Requests and replies are listed in the same order, so index i in one array matches index
        // i in the other.
        Adsap2Message[] requests = {
                Adsap2SetCertificatesRequest.createSetCertificatesRequest(TestKeys.cert("server"),
                        TestKeys.cert("client"), TestKeys.key("client")),
                Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
                Adsap2PreauthorizeRequest.createPreauthorizeRequest(TestKeys.cert("client")),
                Adsap2AuthorizeRequest.createAuthorizeRequest(TestKeys.cert("client"))};
        Adsap2Message[] replies = {Adsap2StatusReply.createSetCertificatesReply(0),
                Adsap2StatusReply.createClearCertificatesReply(0), Adsap2PreauthorizeReply.createPreauthorizeReply(0),
                Adsap2AuthorizeReply.createAuthorizeReply(0)};
        for (int i = 0; i < requests.length; i++)
        {
            assertTrue(requests[i].isValid());
            for (int j = 0; j < replies.length; j++)
            {
                // Only the diagonal i == j may be valid: a reply of another type is refused even
                // with status 0.
                assertEquals(i == j, requests[i].isReplyValid(replies[j]), i + " " + j);
            }
            // 129 + i matches the reply order above (i = 1 gives 130, the clear reply). With a
            // null field list the reply has no status, so it must still be refused.
            assertFalse(requests[i].isReplyValid(new Adsap2StatusReply(129 + i, null)), "no status " + i);
        }
    }
}
