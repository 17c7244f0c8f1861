package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Create, validate and destroy ThreadAsmpSession objects
 *
 */
class SessionFactory extends Observable implements KeyedPoolableObjectFactory {

    private static final String[] strings = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("96\002:0>\0237:\002\010-\024s\036\003~\004u\004\001:Gt\036\031~\005\177Q\036*\006h\005\010:")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };

    /**
     * Private constructor so only the accessor class can create this
     */
    private SessionFactory() {
        super();
    }

    /**
     * Pass-through since we construct the entire session with create
     *
     * @param o - the pool key
     * @return - the same object
     */
    public Object makeObject(Object o)
    {
        return o;
    }

    /**
     * Sets up and starts a new ThreadAsmpSession
     *
     * @param targetAddress the address of the remote host
     * @throws UnknownHostException if the address cannot be resolved
     * @throws IOException if the session could not be started
     * @return an available session
     */
    public ThreadAsmpSession createSession(String targetAddress)
            throws UnknownHostException, IOException {
        ThreadAsmpSession session = null;
        Trace.logInfo(strings[10], strings[9] + targetAddress + "");
        InetAddress target = null;
        target = InetAddress.getByName(targetAddress);
        session = new ThreadAsmpSession(target, false,
                30000,
                AnonymousAsmpConnectionPool.getRetries(),
                AnonymousAsmpConnectionPool.getRetryDelay());
        try {
            if (!session.startSession()) {
                throw new IOException(strings[8]);
            }
        } catch (IOException e) {
            closeSession(session);
            throw e;
        }
        return session;
    }

    /**
     * Closes and destroys a given session
     * @param key is the pool key, used for logging
     * @param session is the session to close and destroy
     */
    public void destroyObject(Object key, Object session)
    {
        if (session == null || session instanceof String) {
            return;
        }
        ThreadAsmpSession threadAsmpSession = (ThreadAsmpSession) session;
        Trace.logInfo(strings[7], strings[6] + (String) key + "");
        // close the socket
        closeSession(threadAsmpSession);
    }

    private static void closeSession(ThreadAsmpSession targetSession) {
        if (targetSession == null)
            return;
        try {
            targetSession.logout();
        } catch (ExceptionRequestFailed e) {
            Trace.logInfo(strings[0], strings[1]);
        } finally {
            // shutdown session
            targetSession.stopThread();
        }
    }

    /**
     * Determines whether a given session is still ok
     * @param args is the pool key
     * @param session is the session to validate
     * @return true if the session is still ok
     */
    public boolean validateObject(Object args, Object session)
    {
        if (session == null || session instanceof String) {
            if (session != null) {
                return true;
            }
            return false;
        }
        ThreadAsmpSession threadAsmpSession = (ThreadAsmpSession) session;
        if ((threadAsmpSession == null)
                || (args == null)) {
            Trace.logInfo(strings[5], strings[4]);
            return false;
        } else {
            if (threadAsmpSession.getSessionStatus()
                    != 2) {
                Trace.logInfo(strings[3],
                        strings[2] + threadAsmpSession.getTargetAddress().getHostAddress() + "");
                notifyObservers(threadAsmpSession);
                return false;
            }
        }
        return true;
    }

    /**
     * Once accessed, we wait for response... no activation needed.
     * @param args is unused
     * @param session is the session to activate
     */
    public void activateObject(Object args, Object session) {
    }

    /**
     * Clears the username when the session is returned to the pool.
     * @param args is unused
     * @param session is the session to passivate
     */
    public void passivateObject(Object args, Object session) {
        if (session == null || session instanceof String) {
            return;
        }
        ThreadAsmpSession threadAsmpSession = (ThreadAsmpSession) session;
        threadAsmpSession.setUsername(null);
        return;
    }

    /**
     * Marks this object as changed before notifying the observers
     */
    @Override
    public void notifyObservers(Object object) {
        setChanged();
        super.notifyObservers(object);
    }

    /**
     * Constructor used by the accessor class, so the no-argument
     * constructor can stay private.
     *
     * @param sessionPoolAccessor the accessor creating this factory
     */
    SessionFactory(SessionPoolAccessor sessionPoolAccessor) {
        this();
    }

    private static char[] prepareChars(String s) {
        char[] values = s.toCharArray();
        if (values.length == 1) {
            values[0] ^= 0x71;
        }
        return values;
    }

    private static String decodeString(char[] values) {
        for (int i = 0, theEnd = values.length; theEnd > i; i++) {
            switch (i % 5) {
                case 0: {
                    values[i] ^= 0x6d;
                    break;
                }
                case 1: {
                    values[i] ^= 0x5e;
                    break;
                }
                case 2: {
                    values[i] ^= 0x67;
                    break;
                }
                case 3: {
                    values[i] ^= 0x1a;
                    break;
                }
                default: {
                    values[i] ^= 0x71;
                }
            }
        }
        return new String(values).intern();
    }
}
