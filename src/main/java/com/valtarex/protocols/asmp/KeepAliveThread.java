/*
 * Checks that the remote end of a ThreadAsmpSession still answers. Each performTask call sends a
 * keep-alive request through the session, using a timeout read from the session's properties, then
 * scans the reply's tagged fields for a status code. A send error, an empty reply, a truncated
 * reply, a failed request, or any status other than NOERROR or INVALID_REQUEST ends in
 * session.notifyObserverConnectionLost with a message from the session's resource bundle.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class KeepAliveThread extends ThreadContinuous {

    /**
     * Supplies the sequence number, the timeout property and the transport, and is told when the
     * connection is lost.
     */
    final ThreadAsmpSession session;

    /**
     * Built once at class load by passing each literal through prepareChars and decodeString;
     * entries are used only by index.
     */
    private static final String[] strings = {
        decodeString(prepareChars("J qT;M,bA?L5`](D5x]")),
        decodeString(prepareChars("J qT;M,bA4N\027qT\026X")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("\022u$\024J")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("B*y\012\014@)`E\010D=:E\011L5:O\037D5UH\023W @M\027D*aP")),
        decodeString(prepareChars("J qT;M,bA<@,xA\036")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("J qT;M,bA(D$pa\010S*f")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("J qT;M,bA(D/qG\016D!"))
    };

    KeepAliveThread(ThreadAsmpSession session) {
        super(60000);
        this.session = session;
    }

    protected void performTask() {
        // The labelled block spans the whole method body, so each break BREAK_PARSE, like the
        // return below, simply ends this run.
        BREAK_PARSE:
        {
            try {
                ByteArrayOutputStream byteData = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteData);
                // The payload uses the layout the reply parser reads below: a one-byte tag, a
                // two-byte length, then that many value bytes. Tag 1 carries a two-byte 60, tag 2
                // carries a two-byte 120, and FIELD_TERM closes the list.
                dataOut.writeByte(1);
                dataOut.writeShort(2); // Keep Alive is session independent
                dataOut.writeShort(60); // session timeout
                dataOut.writeByte(2); // broadcast service
                dataOut.writeShort(2); // major revision
                dataOut.writeShort(120); // broadcast timeout
                dataOut.writeByte(Asmp.FIELD_TERM);
                byte[] bytes = byteData.toByteArray();
                AsmpRequest request = new AsmpRequest(bytes,
                        Asmp.KEEP_ALIVE_REQUEST,
                        ThreadAsmpSession.nextSequence(
                                session));

                // first, make sure the driver is still there...
                // send heartbeat request
                Trace.logFine(strings[16], strings[4]);
                int timeout =
                        session.getIntProperty(strings[13], strings[11]);
                // An error status comes back as a return value rather than an exception. Any reply
                // body is then read from the same request object.
                int result= ThreadAsmpSession.sendRequest(session, request,
                        timeout);
                if (result!=AsmpErrorStatus.NOERROR) {
                    Trace.logError(strings[5], strings[20]);
                    session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(strings[1]));
                    //returns if result is not 0... if result is 0, it continue to the rest of the procedure
                    break BREAK_PARSE;
                }

                byte[] responseBytes = request.getData();
                // A send that succeeds but returns no body still counts as a lost connection.
                if (responseBytes == null) {
                    Trace.logError(strings[23], strings[22]);
                    session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(strings[0]));
                    break BREAK_PARSE;
                }
                {
                    ByteArrayInputStream response =
                            new ByteArrayInputStream(responseBytes);
                    DataInputStream data = new DataInputStream(response);
                    // Starting at BAD_REPLY means a reply without a status field reaches the
                    // default branch below and reports the connection lost.
                    int responseCode = AsmpErrorStatus.BAD_REPLY;
                    // read type-tagged fields until the 0xff terminator
                    for (;;) {
                        // If the bytes run out before FIELD_TERM, DataInputStream throws
                        // EOFException, which the IOException catch handles.
                        int dataType = data.readUnsignedByte();
                        if (dataType == Asmp.FIELD_TERM) {
                            break;
                        }
                        switch (dataType) {
                            case Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS: {
                                // The field's length is read and discarded, and the value is
                                // always read as two bytes. So a status field with any other
                                // length misaligns every field after it.
                                data.readUnsignedShort();
                                responseCode = data.readUnsignedShort();
                                continue;
                            }
                        }
                        // skip any other field
                        data.readFully(new byte[data.readUnsignedShort()]);
                    }
                    Trace.logFine(strings[9], strings[18] + responseCode);
                    // NOERROR and INVALID_REQUEST both count as a live peer and are only logged.
                    // Every other code, including the BAD_REPLY default, reports the connection
                    // lost.
                    switch (responseCode) {
                        case AsmpErrorStatus.NOERROR:
                            Trace.logFine(strings[7], strings[8]);
                            break BREAK_PARSE;
                        case AsmpErrorStatus.INVALID_REQUEST:
                            Trace.logFine(strings[21], strings[15]);
                            break BREAK_PARSE;
                        default:
                            Trace.logError(strings[6], strings[2]);
                            session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(strings[24]));
                            return;
                    }
                }
            } catch (ExceptionRequestFailed e) {
                // Failures in the try are logged and reported as a lost connection, each catch
                // using its own message key.
                Trace.logError(strings[19], strings[3] + e.getMessage());
                session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(strings[14]));
            } catch (IOException e) {
                Trace.logError(strings[12], strings[10]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(strings[17]));
            }
        }
    }

    private static char[] prepareChars(String s) {
        char[] values = s.toCharArray();
        // Only a one-character input gets this XOR with 0x7a. decodeString then XORs that same
        // character with 0x21.
        if (values.length == 1) {
            values[0] ^= 0x7a;
        }
        return values;
    }

    private static String decodeString(char[] values) {
        // Each character is XORed in place with a key chosen by index modulo 5. For example, index
        // 7 falls in case 2 and uses 0x14.
        for (int i = 0, theEnd = values.length; theEnd > i; i++) {
            switch (i % 5) {
                case 0: {
                    values[i] ^= 0x21;
                    break;
                }
                case 1: {
                    values[i] ^= 0x45;
                    break;
                }
                case 2: {
                    values[i] ^= 0x14;
                    break;
                }
                case 3: {
                    values[i] ^= 0x24;
                    break;
                }
                default: {
                    values[i] ^= 0x7a;
                }
            }
        }
        return new String(values).intern();
    }
}
