/*
 * Checks ASMP framing and error texts. The written helper serializes one keep-alive reply through
 * ThreadAsmpTx into a buffer. The receiver test joins three damaged copies and one intact copy of
 * such frames into one stream for ThreadAsmpRx. It expects only the intact frame to be queued,
 * with nothing told to observers until end of stream. assertOwnMessages reflects over the public
 * static int constants of a class and requires each to map to its own non-empty text.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class AsmpMessageTest
{
    /** A message as ThreadAsmpTx writes it. */
    private static byte[] written(int sequence) throws Exception
    {
        // Each call builds a new transmitter over its own buffer, so the result holds exactly one
        // frame whose only varying input is the sequence number, which the receiver test uses to
        // tell the frames apart.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ThreadAsmpTx tx = new ThreadAsmpTx("test", out);
        tx.enqueue(new AsmpRequest(new byte[] {1, 0, 2, 0, 0, (byte) 0xff}, Asmp.KEEP_ALIVE_REPLY, sequence));
        tx.performTask();
        return out.toByteArray();
    }

    @Test
    void receiverDropsMalformedMessagesAndTellsTheLoss() throws Exception
    {
        // copyOf keeps only the first 1 + SIGNATURE_FIELD_LENGTH bytes of frame 1, and the XOR
        // flips the low bit of byte 2, so this frame is both cut short and altered.
        byte[] badSignature = java.util.Arrays.copyOf(written(1), 1 + Asmp.SIGNATURE_FIELD_LENGTH);
        badSignature[2] ^= 0x01;
        // Only this 12-byte prefix of frame 2, with bytes 8 to 11 overwritten, goes into the
        // stream.
        byte[] oversized = java.util.Arrays.copyOf(written(2), 12);
        oversized[8] = 0;
        oversized[9] = 4;
        oversized[10] = 0;
        oversized[11] = 1;
        byte[] badTerminator = written(3);
        badTerminator[badTerminator.length - 1] = 0x0A;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(badSignature);
        stream.write(oversized);
        stream.write(badTerminator);
        stream.write(written(4));

        ThreadAsmpSession session = new ThreadAsmpSession(InetAddress.getLoopbackAddress(), false, 100, 0, 0);
        List<Object> told = new CopyOnWriteArrayList<>();
        session.addObserver((o, message) -> told.add(message));
        ThreadAsmpRx rx = new ThreadAsmpRx(session, new DataInputStream(new ByteArrayInputStream(stream.toByteArray())));
        // Four performTask calls for four frames; the fifth call below meets end of stream.
        for (int i = 0; i < 4; i++)
        {
            rx.performTask();
        }
        // Only sequence 4 comes out, and the next take throws ExceptionNoValue, so none of the
        // three damaged frames reached the queue.
        AsmpRequest received = rx.takeRequest();
        assertEquals(4, received.getSequence());
        assertEquals(Asmp.KEEP_ALIVE_REPLY, received.getCommandID());
        assertThrows(ExceptionNoValue.class, rx::takeRequest);
        assertEquals(List.of(), told);

        // the end of the stream is a lost connection, told with the bundle's message
        rx.performTask();
        assertFalse(rx.isConnected());
        assertEquals(1, told.size());
        ResourceBundle bundle = ThreadAsmpSession.resourceBundle;
        // The lost-connection text is not fixed here; the test only requires it to equal the value
        // of some key in the bundle.
        assertTrue(Collections.list(bundle.getKeys()).stream().anyMatch(k -> bundle.getString(k).equals(told.get(0))));
    }

    /** Each constant's message is its own, and differs from that of an unknown value. */
    private static void assertOwnMessages(Class<?> constants, java.util.function.IntFunction<String> message) throws Exception
    {
        List<Integer> values = new ArrayList<>();
        for (Field field : constants.getFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class)
            {
                values.add(field.getInt(null));
            }
        }
        // -1 acts as the unknown value, and the HashSet catches any two constants, or a constant
        // and -1, that share a text.
        values.add(-1);
        Set<String> messages = new HashSet<>();
        for (int value : values)
        {
            String text = message.apply(value);
            assertFalse(text.isEmpty(), constants.getSimpleName() + " " + value);
            assertTrue(messages.add(text), constants.getSimpleName() + " " + value + ": " + text);
        }
    }

    @Test
    void errorTexts() throws Exception
    {
        assertOwnMessages(AsmpErrorStatus.class, AsmpErrorStatus::getErrorStatusMessage);
        assertOwnMessages(AsmpMessageCode.class, AsmpMessageCode::getErrorStatusMessage);
    }
}
