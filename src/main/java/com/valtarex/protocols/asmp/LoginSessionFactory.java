package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Create, validate and destroy the logged-in ThreadAsmpSession objects of
 * AsmpConnectionPool, whose key is an AsmpKey.
 */
class LoginSessionFactory extends SessionFactory {

    /**
     * Constructor used by the accessor class
     *
     * @param sessionPoolAccessor the accessor creating this factory
     */
    LoginSessionFactory(SessionPoolAccessor sessionPoolAccessor) {
        super(sessionPoolAccessor);
    }

    /**
     * Sets up and starts a new ThreadAsmpSession and logs in the key's user
     *
     * @param key the address of the remote host and the user
     * @throws UnknownHostException if the address cannot be resolved
     * @throws IOException if the session could not be started or the login is refused
     * @return an available session
     */
    public ThreadAsmpSession createSession(AsmpKey key)
            throws UnknownHostException, IOException {
        Trace.logInfo("LoginSessionFactory", "creating a session to " + key.getAddress() + " for " + key.getUsername());
        InetAddress target = InetAddress.getByName(key.getAddress());
        ThreadAsmpSession session = new ThreadAsmpSession(target, false,
                30000,
                AsmpConnectionPool.getRetries(),
                AsmpConnectionPool.getRetryDelay());
        try {
            if (!session.startSession()) {
                throw new IOException("the ASMP session to " + key.getAddress() + " could not be started");
            }
            int status = session.login(key.getUsername(), key.getPassword());
            if (status != AsmpErrorStatus.NOERROR) {
                throw new IOException(AsmpErrorStatus.getErrorStatusMessage(status));
            }
        } catch (ExceptionRequestFailed e) {
            session.stopThread();
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            session.stopThread();
            throw e;
        }
        synchronized (AsmpConnectionPool.getSessionKeys()) {
            AsmpConnectionPool.getSessionKeys().put(session, key);
        }
        return session;
    }

    /**
     * Logs out, closes and forgets a given session
     * @param key is the pool key
     * @param session is the session to close and destroy
     */
    public void destroyObject(Object key, Object session)
    {
        if (session == null || session instanceof AsmpKey) {
            return;
        }
        ThreadAsmpSession threadAsmpSession = (ThreadAsmpSession) session;
        Trace.logInfo("LoginSessionFactory", "destroying the session to " + threadAsmpSession.getTargetAddress().getHostAddress());
        forget(threadAsmpSession);
        try {
            threadAsmpSession.logout();
        } catch (ExceptionRequestFailed e) {
            Trace.logInfo("LoginSessionFactory", "logout failed: " + e.getMessage());
        } finally {
            threadAsmpSession.stopThread();
        }
    }

    /**
     * A session that clearByAddress marked is no longer valid
     * @param key is the pool key
     * @param session is the session to validate
     * @return true if the session is still ok
     */
    public boolean validateObject(Object key, Object session)
    {
        if (session instanceof AsmpKey) {
            return true;
        }
        if (session != null && AsmpConnectionPool.getClearedSessions().containsKey(session)) {
            Trace.logInfo("LoginSessionFactory", "session cleared by address");
            forget((ThreadAsmpSession) session);
            return false;
        }
        return super.validateObject(key, session);
    }

    /**
     * Sets the key's user name on a session taken from the pool
     * @param key is the pool key
     * @param session is the session to activate
     */
    public void activateObject(Object key, Object session) {
        if (session instanceof ThreadAsmpSession) {
            ((ThreadAsmpSession) session).setUsername(((AsmpKey) key).getUsername());
        }
    }

    private static void forget(ThreadAsmpSession session) {
        synchronized (AsmpConnectionPool.getSessionKeys()) {
            AsmpConnectionPool.getSessionKeys().remove(session);
            AsmpConnectionPool.getClearedSessions().remove(session);
        }
    }
}
