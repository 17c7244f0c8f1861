/*
 * Checks the BER codec of the AsnObject classes. Each value is encoded, compared with an expected
 * hex string, decoded with AsnObject.decodeObject and encoded again. roundTrip also requires the
 * decoded object to have the same class and to re-encode to identical bytes, so a decoder that
 * drops or alters content fails even where a value getter agrees. Other tests cover long-form
 * lengths and inputs that must be refused with ExceptionSnmpInvalidMessage.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** BER encoding and decoding of each SNMP type, as SnmpRequestSender writes and SnmpResponseReceiver reads. */
class AsnBerTest
{
    private static byte[] encode(AsnObject object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        object.encode(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static AsnObject decode(byte[] bytes) throws Exception
    {
        return AsnObject.decodeObject(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static AsnObject roundTrip(AsnObject object, String expectedHex) throws Exception
    {
        byte[] bytes = encode(object);
        assertEquals(expectedHex, HexFormat.of().formatHex(bytes));
        AsnObject back = decode(bytes);
        assertEquals(object.getClass(), back.getClass());
        assertArrayEquals(bytes, encode(back));
        return back;
    }

    @Test
    void eachTypeRoundTrips() throws Exception
    {
        // -129 in two's complement is 0xff7f, giving tag 02, length 02, bytes ff 7f; 128 needs a
        // leading 00 to stay positive, so it encodes as 02 02 00 80.
        assertEquals(-129, ((AsnInteger32)roundTrip(new AsnInteger32(-129), "0202ff7f")).getIntegerValue());
        assertEquals(Integer.MIN_VALUE, ((AsnInteger32)roundTrip(new AsnInteger32(Integer.MIN_VALUE), "020480000000")).getIntegerValue());
        assertEquals(128, ((AsnInteger32)roundTrip(new AsnInteger32(128), "02020080")).getIntegerValue());
        assertEquals("ab", ((AsnOctetString)roundTrip(new AsnOctetString("ab"), "04026162")).getStringValue());
        roundTrip(new AsnNull(), "0500");
        // The arcs 1 and 3 merge into 40*1+3 = 43 = 0x2b. Sub-identifier -1 is read as unsigned
        // 4294967295 and written in base 128 as 8f ff ff ff 7f, with the high bit set on every
        // byte but the last. 128 becomes 81 00.
        assertEquals("1.3.6.1.4.1.4294967295.128",
                     ((AsnObjectIdentifier)roundTrip(new AsnObjectIdentifier(new int[] {1, 3, 6, 1, 4, 1, -1, 128}),
                                                     "060c2b06010401 8fffffff7f 8100".replace(" ", ""))).getStringValue());
        // 2.999 merges into 80+999 = 1079, which is 88 37 in base 128.
        assertEquals("2.999", ((AsnObjectIdentifier)roundTrip(new AsnObjectIdentifier(new int[] {2, 999}), "06028837")).getStringValue());
        assertEquals("127.0.0.200", ((AsnIpAddress)roundTrip(new AsnIpAddress(new byte[] {127, 0, 0, (byte)200}), "40047f0000c8")).getStringValue());
        // The unsigned 0xffffffff gets a leading 00 so it is not read as negative, giving five
        // content bytes.
        assertEquals(0xffffffffL, ((AsnCounter32)roundTrip(new AsnCounter32(0xffffffffL), "410500ffffffff")).getValue());
        assertEquals(0x80L, ((AsnGauge32)roundTrip(new AsnGauge32(0x80), "42020080")).getValue());
        assertEquals(5695L, ((AsnTimeTicks)roundTrip(new AsnTimeTicks(5695), "4302163f")).getValue());
        // The long -1 is written as the unsigned 2^64-1, with 00 and eight ff bytes, and reads
        // back as the same long -1.
        assertEquals(-1L, ((AsnCounter64)roundTrip(new AsnCounter64(-1L), "460900ffffffffffffffff")).getValue());
        assertArrayEquals(new byte[] {1, 2}, ((AsnOpaque)roundTrip(new AsnOpaque(new byte[] {1, 2}), "44020102")).getBytes());
    }

    @Test
    void longLengthsRoundTrip() throws Exception
    {
        String text = "x".repeat(300);
        byte[] bytes = encode(new AsnOctetString(text));
        // A length of 300 exceeds 127, so it takes the long form 82 01 2c: two length bytes
        // holding 0x012c = 300.
        assertEquals("0482012c78", HexFormat.of().formatHex(bytes, 0, 5));
        assertEquals(text, ((AsnOctetString)decode(bytes)).getStringValue());

        AsnSequence pdu = new AsnSequence(0xa2);
        pdu.add(new AsnOctetString("y".repeat(200)));
        pdu.add(new AsnInteger32(7));
        bytes = encode(pdu);
        // The 200-byte string takes 1+2+200 = 203 bytes (04 81 c8 ...) and the integer 3 more, so
        // the content is 206 = 0xce, one length byte after 81.
        assertEquals("a281ce", HexFormat.of().formatHex(bytes, 0, 3));
        AsnSequence back = (AsnSequence)decode(bytes);
        assertEquals(2, back.size());
        assertEquals(7, ((AsnInteger32)back.asnobjectAt(1, (short)2)).getIntegerValue());
        assertArrayEquals(bytes, encode(back));
    }

    @Test
    void malformedPacketsAreRefused() throws Exception
    {
        String[] malformed = {
            "300602010004",       // the sequence claims more bytes than follow
            "3003020201",         // an element that runs past the end of its sequence
            "3080020100",         // indefinite length
            "30850000000001",     // a length of five bytes
            "3003990100",         // an unknown tag
            "30020200",           // an integer with no bytes
            "300702050000000001", // an integer of five bytes
            "3003060181",         // an object identifier cut in its last sub-identifier
            "3003050101",         // a null with a value
            "30054003000000"      // an IpAddress of three bytes
        };
        for (String hex : malformed)
        {
            assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(HexFormat.of().parseHex(hex)), hex);
        }
        AsnSequence message = (AsnSequence)decode(HexFormat.of().parseHex("3003020100"));
        // The element at 0 is an INTEGER, tag 02, so asking for it as tag 4 throws. Index 1 of
        // this one-element sequence throws as well.
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> message.asnobjectAt(0, (short)4));
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> message.asnobjectAt(1, (short)0));
    }
}
