/*
 * Serialises queued AsmpRequest objects onto one OutputStream. enqueue adds requests from other
 * threads, and each performTask call waits for at most one, frames it, and writes and flushes the
 * whole frame. An IOException on the stream drops the stream, sets running to false so later
 * enqueue calls throw IOException, and stops the thread.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thread that transmits queued requests to the output stream
 *
 */
public class ThreadAsmpTx extends ThreadContinuous {
    /**
     * Hand-off point between enqueue callers and performTask.
     */
    private BlockingQueue requestQueue = new BlockingQueue();
    /**
     * Volatile so that enqueue, running on other threads, sees the false written after a stream
     * failure.
     */
    private volatile boolean running = true;
    private OutputStream output = null;

    private static final String[] strings = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("yX~\032")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };

    /**
     * Creates a new TX thread
     */
    ThreadAsmpTx(String targetAddress, OutputStream out) {
        super(5);
        Trace.logFine(strings[2], strings[0]);
        // Adding the target address makes each transmit thread's name identify its host.
        setName(strings[1] + targetAddress + "");
        output = out;
    }

    /**
     * Enqueue a request for transmission out to the driver.
     * @param request the request to transmit
     * @throws IOException if the thread is not running
     */
    void enqueue(AsmpRequest request) throws IOException {
        if (running) {
            requestQueue.add(request);
        } else {
            throw new IOException();
        }
    }

    /**
     * Perform continuous task
     */
    protected void performTask() {
        try {
            try {
                // get request from queue
                AsmpRequest request = (AsmpRequest) requestQueue.remove(1000);
                // construct session header
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                // Frame: SOH, the header text from strings[5] written one byte per character, a
                // two-byte sequence, a one-byte command ID, a four-byte payload length, the
                // payload, then TERMINATOR. A 10-byte payload gives 19 bytes plus the header text.
                dataOutput.writeByte(Asmp.SOH);
                dataOutput.writeBytes(strings[5]);
                // writeShort keeps only the low 16 bits of the sequence, and writeByte below keeps
                // only the low 8 bits of the command ID.
                dataOutput.writeShort(request.getSequence());
                dataOutput.writeByte(request.getCommandID());
                // write any data
                byte[] requestData = request.getData();
                dataOutput.writeInt(requestData.length);
                dataOutput.write(requestData);
                // write terminator
                dataOutput.writeByte(Asmp.TERMINATOR);
                // Building the frame in memory first lets it reach the stream in a single write
                // call.
                byte[] sendData = byteOutput.toByteArray();
                // log the request data
                AsnOctetString data = new AsnOctetString(requestData);
                Trace.logFine(strings[6], strings[7] + data.getStringValue());
                // write data (but don't close)
                output.write(sendData);
                output.flush();
            } catch (ExceptionInvalidArgument e) {
                // This exception can only arise before output.write. The request has already left
                // the queue, so it is logged and never sent.
                Trace.logError(strings[4], e.getMessage());
            } catch (ExceptionNoValue e) {
                // timeout occurred which is ok so don't do anything
                // loop back around
            }
        } catch (IOException e) {
            // log error
            Trace.logError(strings[3], strings[8] + e.getMessage());
            // shutdown
            output = null;
            // Clearing running makes later enqueue calls fail with IOException instead of adding
            // requests.
            running = false;
            stopThread();
        }
    }

    /**
     * Cleanup after the thread has been told to stop
     */
    protected void cleanup() {
        try {
            // Any exception from logging during shutdown is ignored.
            Trace.logFine(strings[9], strings[10]);
        } catch (Exception e) {
        }
    }

    /**
     * Only a lone character is XORed here, with 0x1f, before decodeString XORs it again with 0x38.
     */
    private static char[] prepareChars(String s) {
        char[] values = s.toCharArray();
        if (values.length == 1) {
            values[0] ^= 0x1f;
        }
        return values;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * returns the interned result.
     */
    private static String decodeString(char[] values) {
        for (int i = 0, theEnd = values.length; theEnd > i; i++) {
            switch (i % 5) {
                case 0: {
                    values[i] ^= 0x38;
                    break;
                }
                case 1: {
                    values[i] ^= 0xb;
                    break;
                }
                case 2: {
                    values[i] ^= 0x33;
                    break;
                }
                case 3: {
                    values[i] ^= 0x4a;
                    break;
                }
                default: {
                    values[i] ^= 0x1f;
                }
            }
        }
        return new String(values).intern();
    }
}
