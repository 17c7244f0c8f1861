/*
 * Stand-in for the appliance's ASMP service (a device on port 3211, not code that any registry serves).
 * It listens on a local address at the ASMP port and answers what a session sends: the session set-up
 * (plain TCP only), the version, login against its own user table, logout, keep-alive, and SNMP get,
 * getNext and set on its own table of MIB-II system values, encoded with the project's Asn classes.
 * It answers with the signature that the client sent. Beyond its session limit it rejects a connection
 * with a broadcast; when it stops, it tells every session so by a broadcast before it closes it.
 */
package com.valtarex.stubs.appliance;

import com.valtarex.protocols.asmp.Asmp;
import com.valtarex.protocols.asmp.AsmpErrorStatus;
import com.valtarex.protocols.asmp.AsmpMessageCode;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.AsnTimeTicks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ApplianceAsmpStandIn
{
    private static final String SYSTEM = "1.3.6.1.2.1.1.";
    private static final String UPTIME = SYSTEM + "3.0";

    private final InetSocketAddress listen;
    private final Map<String, String> users;
    private final int maxSessions;
    private final long started = System.currentTimeMillis();
    /** The SNMP table, in OID order. */
    private final TreeMap<int[], AsnObject> table = new TreeMap<>(ApplianceAsmpStandIn::compareOids);
    private final Set<String> writable = new HashSet<>();
    private final List<Connection> connections = new ArrayList<>();
    private ServerSocket server;

    /**
     * @param listen where to listen (the ASMP port of a loopback address)
     * @param users user name to password
     * @param maxSessions sessions served at once; a connection beyond them is rejected
     */
    public ApplianceAsmpStandIn(InetSocketAddress listen, Map<String, String> users, int maxSessions)
    {
        this.listen = listen;
        this.users = new HashMap<>(users);
        this.maxSessions = maxSessions;
        // The table holds five of the seven MIB-II system scalars, whereas a MIB-II agent also
        // serves sysObjectID.0 (SYSTEM + "2.0") and sysServices.0 (SYSTEM + "7.0"). Here a get on
        // either answers NOSUCHNAME, and a getNext from SYSTEM + "1.0" goes straight to UPTIME.
        put(SYSTEM + "1.0", new AsnOctetString("Valtarex appliance stand-in"), false);
        put(UPTIME, new AsnTimeTicks(0), false);
        put(SYSTEM + "4.0", new AsnOctetString(""), true);
        put(SYSTEM + "5.0", new AsnOctetString("appliance"), true);
        put(SYSTEM + "6.0", new AsnOctetString(""), true);
    }

    private void put(String oid, AsnObject value, boolean canWrite)
    {
        table.put(parseOid(oid), value);
        if (canWrite)
        {
            writable.add(oid);
        }
    }

    public synchronized void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(listen);
        Thread acceptor = new Thread(this::accept, "asmp-stand-in " + listen);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Tells every session by a broadcast that the appliance restarts, closes them and stops listening. */
    public void stop()
    {
        List<Connection> open;
        synchronized (this)
        {
            try
            {
                server.close();
            }
            catch (IOException e)
            {
            }
            open = new ArrayList<>(connections);
        }
        for (Connection connection : open)
        {
            connection.terminate("the appliance restarts", AsmpMessageCode.CONNECTION_REBOOT);
        }
    }

    private void accept()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                Connection connection = new Connection(socket);
                Thread thread = new Thread(connection::serve, "asmp-stand-in session " + socket.getRemoteSocketAddress());
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // closed by stop
            }
        }
    }

    private class Connection
    {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private byte[] signature = null;
        private String user = null;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void serve()
        {
            try
            {
                boolean admitted = false;
                while (true)
                {
                    // SOH, signature, sequence, command, data length, data, terminator
                    if (in.readUnsignedByte() != Asmp.SOH)
                    {
                        continue;
                    }
                    byte[] sig = new byte[Asmp.SIGNATURE_FIELD_LENGTH];
                    in.readFully(sig);
                    int sequence = in.readUnsignedShort();
                    int command = in.readUnsignedByte();
                    int length = in.readInt();
                    if (length < 0 || length > Asmp.MAX_SIZE)
                    {
                        break;
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    if (in.readUnsignedByte() != Asmp.TERMINATOR)
                    {
                        continue;
                    }
                    synchronized (this)
                    {
                        signature = sig;
                    }
                    if (!admitted)
                    {
                        synchronized (ApplianceAsmpStandIn.this)
                        {
                            admitted = connections.size() < maxSessions && !server.isClosed();
                            if (admitted)
                            {
                                connections.add(this);
                            }
                        }
                        if (!admitted)
                        {
                            terminate("too many sessions", AsmpMessageCode.CONNECTION_REJECT);
                            return;
                        }
                    }
                    send(command | 0x80, sequence, answer(command, readFields(data)));
                }
            }
            catch (IOException e)
            {
                // the session closed the connection
            }
            close();
        }

        private byte[] answer(int command, Map<Integer, List<byte[]>> fields) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(bytes);
            switch (command)
            {
            case Asmp.SESSION_SETUP_REQUEST:
                writeShort(reply, Asmp.SESSION_SETUP_REPLY_FIELD_STATUS,
                        shortValue(fields, Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE) == Asmp.SESSION_SETUP_TCP_CONNECTION
                        ? AsmpErrorStatus.NOERROR : AsmpErrorStatus.INVALID_REQUEST);
                break;
            case Asmp.VERSION_REQUEST:
                writeShort(reply, Asmp.VERSION_REPLY_FIELD_STATUS, AsmpErrorStatus.NOERROR);
                writeField(reply, Asmp.VERSION_REPLY_FIELD_MA_VERSION, "stand-in 1".getBytes(StandardCharsets.UTF_8));
                break;
            case Asmp.LOGIN_REQUEST:
            {
                String name = text(fields, Asmp.LOGIN_REQUEST_FIELD_USERNAME);
                String password = text(fields, Asmp.LOGIN_REQUEST_FIELD_PASSWORD);
                boolean known = name != null && password != null && password.equals(users.get(name));
                if (known)
                {
                    user = name;
                }
                writeShort(reply, Asmp.LOGIN_REPLY_FIELD_STATUS,
                        known ? AsmpErrorStatus.NOERROR : AsmpErrorStatus.UNKNOWN_USER_PASSWORD);
                break;
            }
            case Asmp.LOGOUT_REQUEST:
                writeShort(reply, Asmp.LOGOUT_REPLY_FIELD_STATUS,
                        user != null ? AsmpErrorStatus.NOERROR : AsmpErrorStatus.NO_USER_LOGGED_IN);
                user = null;
                break;
            case Asmp.KEEP_ALIVE_REQUEST:
                writeShort(reply, Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS, AsmpErrorStatus.NOERROR);
                break;
            case Asmp.SNMP_GET_REQUEST:
            case Asmp.SNMP_GETNEXT_REQUEST:
            case Asmp.SNMP_SET_REQUEST:
                snmp(command, fields.getOrDefault(Asmp.SNMP_REQUEST_FIELD_VARBIND, new ArrayList<>()), reply);
                break;
            default:
                writeShort(reply, 1, AsmpErrorStatus.INVALID_REQUEST);
            }
            reply.writeByte(Asmp.FIELD_TERM);
            return bytes.toByteArray();
        }

        private void snmp(int command, List<byte[]> encoded, DataOutputStream reply) throws IOException
        {
            int errorStatus = AsmpErrorStatus.NOERROR;
            int errorIndex = 0;
            List<int[]> oids = new ArrayList<>();
            List<AsnObject> values = new ArrayList<>();
            synchronized (table)
            {
                table.put(parseOid(UPTIME), new AsnTimeTicks((System.currentTimeMillis() - started) / 10));
                for (int i = 0; i < encoded.size(); i++)
                {
                    int status;
                    int[] oid = null;
                    AsnObject value = null;
                    try
                    {
                        AsnSequence varbind = (AsnSequence) AsnObject.decodeObject(
                                new DataInputStream(new ByteArrayInputStream(encoded.get(i))));
                        oid = ((AsnObjectIdentifier) varbind.asnobjectAt(0, (short) 6)).getOidValue();
                        value = varbind.asnobjectAt(1, (short) 0);
                        status = AsmpErrorStatus.NOERROR;
                    }
                    catch (Exception e)
                    {
                        status = AsmpErrorStatus.GENERR;
                    }
                    if (status == AsmpErrorStatus.NOERROR)
                    {
                        if (command == Asmp.SNMP_GETNEXT_REQUEST)
                        {
                            int[] next = table.higherKey(oid);
                            if (next == null)
                            {
                                status = AsmpErrorStatus.NOSUCHNAME;
                            }
                            else
                            {
                                oid = next;
                                value = table.get(next);
                            }
                        }
                        else if (!table.containsKey(oid))
                        {
                            status = AsmpErrorStatus.NOSUCHNAME;
                        }
                        else if (command == Asmp.SNMP_GET_REQUEST)
                        {
                            value = table.get(oid);
                        }
                        else if (!writable.contains(new AsnObjectIdentifier(oid).getStringValue()))
                        {
                            status = AsmpErrorStatus.READONLY;
                        }
                        else if (value.getTag() != table.get(oid).getTag())
                        {
                            status = AsmpErrorStatus.BADVALUE;
                        }
                    }
                    if (status != AsmpErrorStatus.NOERROR && errorStatus == AsmpErrorStatus.NOERROR)
                    {
                        errorStatus = status;
                        errorIndex = i + 1;
                    }
                    oids.add(oid);
                    values.add(value);
                }
                if (command == Asmp.SNMP_SET_REQUEST && errorStatus == AsmpErrorStatus.NOERROR)
                {
                    for (int i = 0; i < oids.size(); i++)
                    {
                        table.put(oids.get(i), values.get(i));
                    }
                }
            }
            writeShort(reply, Asmp.SNMP_REPLY_FIELD_ERROR_STATUS, errorStatus);
            writeShort(reply, Asmp.SNMP_REPLY_FIELD_ERROR_INDEX, errorIndex);
            for (int i = 0; i < encoded.size(); i++)
            {
                if (errorStatus != AsmpErrorStatus.NOERROR || oids.get(i) == null)
                {
                    // on an error the request's own bindings go back
                    writeField(reply, Asmp.SNMP_REPLY_FIELD_VARBIND, encoded.get(i));
                    continue;
                }
                AsnSequence varbind = new AsnSequence();
                varbind.add(new AsnObjectIdentifier(oids.get(i)));
                varbind.add(values.get(i));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    varbind.encode(new DataOutputStream(bytes));
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
                writeField(reply, Asmp.SNMP_REPLY_FIELD_VARBIND, bytes.toByteArray());
            }
        }

        /** Sends a broadcast that the connection is terminated, with the message code, and closes it. */
        void terminate(String message, int messageCode)
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                writeShort(data, Asmp.BROADCAST_FIELD_TYPE, Asmp.BROADCAST_TYPE_CONN_TERMINATED);
                writeField(data, Asmp.BROADCAST_FIELD_MESSAGE, message.getBytes(StandardCharsets.UTF_8));
                writeShort(data, Asmp.BROADCAST_FIELD_MESSAGE_CODE, messageCode);
                data.writeByte(Asmp.FIELD_TERM);
                send(Asmp.BROADCAST, 0, bytes.toByteArray());
            }
            catch (IOException e)
            {
            }
            close();
        }

        private synchronized void send(int command, int sequence, byte[] data) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream message = new DataOutputStream(bytes);
            message.writeByte(Asmp.SOH);
            message.write(signature);
            message.writeShort(sequence);
            message.writeByte(command);
            message.writeInt(data.length);
            message.write(data);
            message.writeByte(Asmp.TERMINATOR);
            out.write(bytes.toByteArray());
            out.flush();
        }

        private void close()
        {
            synchronized (ApplianceAsmpStandIn.this)
            {
                connections.remove(this);
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private static Map<Integer, List<byte[]>> readFields(byte[] data) throws IOException
    {
        Map<Integer, List<byte[]>> fields = new HashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int type = in.readUnsignedByte(); type != Asmp.FIELD_TERM; type = in.readUnsignedByte())
        {
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            fields.computeIfAbsent(type, t -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static String text(Map<Integer, List<byte[]>> fields, int type)
    {
        List<byte[]> values = fields.get(type);
        return values == null ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    private static int shortValue(Map<Integer, List<byte[]>> fields, int type)
    {
        List<byte[]> values = fields.get(type);
        if (values == null || values.get(0).length != 2)
        {
            return -1;
        }
        return ((values.get(0)[0] & 0xff) << 8) | (values.get(0)[1] & 0xff);
    }

    private static void writeField(DataOutputStream out, int type, byte[] value) throws IOException
    {
        out.writeByte(type);
        out.writeShort(value.length);
        out.write(value);
    }

    private static void writeShort(DataOutputStream out, int type, int value) throws IOException
    {
        writeField(out, type, new byte[] {(byte) (value >> 8), (byte) value});
    }

    private static int[] parseOid(String oid)
    {
        String[] parts = oid.split("\\.");
        int[] value = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            value[i] = Integer.parseInt(parts[i]);
        }
        return value;
    }

    private static int compareOids(int[] a, int[] b)
    {
        for (int i = 0; i < a.length && i < b.length; i++)
        {
            if (a[i] != b[i])
            {
                return Integer.compareUnsigned(a[i], b[i]);
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * Starts the stand-in alone: ApplianceAsmpStandIn [ADDRESS [USER:PASSWORD ...]], listening on ADDRESS
     * (default 127.0.0.1) at the ASMP port, with the given users, for at most 16 sessions.
     */
    public static void main(String[] args) throws IOException
    {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++)
        {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        new ApplianceAsmpStandIn(new InetSocketAddress(address, Asmp.ASMP_PORT), users, 16).start();
        System.out.println("ASMP stand-in listening on " + address.getHostAddress() + ":" + Asmp.ASMP_PORT);
        try
        {
            Thread.currentThread().join();
        }
        catch (InterruptedException e)
        {
        }
    }
}
