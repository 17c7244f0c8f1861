/*
 * Keeps one process-wide keyed pool of login sessions on commons-pool's GenericKeyedObjectPool,
 * keyed by AsmpKey, configured from system properties at class initialization and logging each
 * effective setting. borrowObject turns an AsmpKey handed back by the pool into a session through
 * the LoginSessionFactory, giving the slot back on failure. Two shared maps track sessions:
 * sessionKeys links each ThreadAsmpSession to its key, and clearByAddress copies the entries for
 * one address into clearedSessions, which package code reads through the getters. Static field
 * order matters, as the singleton's constructor runs during class initialization and reads fields
 * above it.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool extends GenericKeyedObjectPool {

	// initialized first, the constructor of the singleton below logs with these
	private static final String[] logMessages = {
	    decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")) };

	/**
	 * Read once at class initialization, with the second argument as default; a value that does
	 * not parse throws NumberFormatException and fails class initialization.
	 */
	private static final int maxActive = Integer.parseInt(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\014\"My4\025*C]")), Integer
			.toString(4)));
	private static final int maxIdle = Integer.parseInt(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\014\"Mq3\015&")), Integer
			.toString(1)));
	/**
	 * With maxActive 4 per key, this overall cap of 50 is reached only once at least 13 keys are
	 * busy, since 12 keys give 48.
	 */
	private static final int maxTotal = Integer.parseInt(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\014\"Ml8\025\"Y")), Integer
			.toString(50)));
	/**
	 * With WHEN_EXHAUSTED_BLOCK, a borrow on a full key waits up to 5000 ms by default before the
	 * pool throws.
	 */
	private static final long maxWait = Long.parseLong(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\014\"Mo6\0107")), Long
			.toString(5000)));

	/**
	 * Eviction runs every 5000 ms by default, and a session idle for 60000 ms, one minute, can be
	 * evicted.
	 */
	private static final long timeBetweenEvictionRuns = Long.parseLong(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\025*X]\025\0047B]2\017\006CQ4\025*ZV\005\024-F")), Long
			.toString(5000)));
	private static final long minEvictableIdleTime = Long.parseLong(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\014*[}!\010 AY5\015&|\\;\004\027\\U2")), Long
			.toString(60000)));
	
	/**
	 * Default of 0 retries, 500 apart; only read through the package getters below.
	 */
	private static final int retries = Integer.parseInt(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\023&AJ>\0040")), Integer.toString(0)));
	private static final int retryDelay = Integer.parseInt(System.getProperty(decodeString(decodeChars("VW:O5TT#\0001P@y\0000XHy\021,ZTy\023&AJ.%&YY.")), Integer.toString(500)));

	/**
	 * Declared before instance so this null runs first and the constructor's assignment is not
	 * overwritten.
	 */
	private static LoginSessionFactory factory = null;
	/**
	 * Maps each ThreadAsmpSession to its AsmpKey, as the casts in clearByAddress read it;
	 * clearedSessions holds copies of chosen entries.
	 */
	private static HashMap sessionKeys = new HashMap();
	private static HashMap clearedSessions = new HashMap();

	private static AsmpConnectionPool instance = new AsmpConnectionPool();
	
	private AsmpConnectionPool() {
		factory = new LoginSessionFactory(null);
		setFactory(factory);
		setMaxActive(maxActive);
		setMaxIdle(maxIdle);
		setMaxTotal(maxTotal);
		setMaxWait(maxWait);

		// Log message parts are taken from logMessages by paired indices, so that array must be
		// initialized before instance.
		Trace.logInfo(logMessages[10], logMessages[1] + maxActive);
		Trace.logInfo(logMessages[9], logMessages[11] + maxIdle);
		Trace.logInfo(logMessages[2], logMessages[3] + maxTotal);
		Trace.logInfo(logMessages[4], logMessages[5] + maxWait);
		Trace.logInfo(logMessages[6], logMessages[7] + timeBetweenEvictionRuns);
		Trace.logInfo(logMessages[8], logMessages[0] + minEvictableIdleTime);

		// All three flags make the pool validate sessions through the factory on borrow, on return
		// and during eviction runs.
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);

		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRuns);
		setMinEvictableIdleTimeMillis(minEvictableIdleTime);

		setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
	}

	public static AsmpConnectionPool getInstance() {
		return instance;
	}
	
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception {	    
        Object returnedObject = super.borrowObject(key);
        // the pool hands out the key until a session has been created for it
        if (returnedObject instanceof AsmpKey) {
            try
            {
                returnedObject = factory.createSession((AsmpKey)returnedObject);
            }
            catch(UnknownHostException ex)
            {
                // Hands a null back under the same key so the slot the borrow took is released
                // before the exception reaches the caller.
                this.returnObject(key, null);
                throw ex;
            }
            catch(IOException ex)
            {
                this.returnObject(key, null);
                throw ex;
            }
            catch(RuntimeException ex)
            {
                this.returnObject(key, null);
                throw ex;
            }
            catch(Error ex)
            {
                this.returnObject(key, null);
                throw ex;
            }
        }
        return returnedObject;
	}
	
	/**
	 * Delegates to the one factory assigned during class initialization, the same one every borrow
	 * uses.
	 */
	public static void addObserver(Observer observer) {
		factory.addObserver(observer);
	}
	
	public static void deleteObserver(Observer observer) {
		factory.deleteObserver(observer);
	}
	
	/**
	 * Copies every sessionKeys entry whose key has the given address into clearedSessions; entries
	 * stay in sessionKeys. A null address matches nothing, as equals(null) is false. The loop
	 * holds the sessionKeys monitor, guarding against other code that locks it.
	 */
	public static void clearByAddress(String address) {
		synchronized (sessionKeys) {
			Iterator itor = sessionKeys.entrySet().iterator();
			ThreadAsmpSession session;

			while (itor.hasNext()) {
				Map.Entry entry = (Map.Entry) itor.next();
				session = (ThreadAsmpSession)entry.getKey();

				if(((AsmpKey)entry.getValue()).getAddress().equals(address)) {
					// put replaces an earlier mapping for the same session, so repeated calls for
					// one address leave one entry per session.
					clearedSessions.put(session, entry.getValue());
				}
			}
		}
	}

	
	static int getRetries() {
		return retries;
	}
	
	static int getRetryDelay() {
		return retryDelay;
	}
	
	/**
	 * Both getters return the shared maps themselves, so callers read and change the pool's own
	 * state.
	 */
	static HashMap getSessionKeys() {
		return sessionKeys;
	}
	
	static HashMap getClearedSessions() {
		return clearedSessions;
	}
    /**
     * Only a one-character input is changed, by XOR with 0x43; longer inputs pass through.
     */
    private static char[] decodeChars(String text) {
        char encodedChars[] = text.toCharArray();
        if (encodedChars.length == 1) {
            encodedChars[0] ^= 0x43;
        }
        return encodedChars;
    }

    /**
     * XORs each char in place with one of five fixed chars cycling by index mod 5, then interns
     * the result.
     */
    private static String decodeString(char encodedChars[]) {
        final int mask = 5;
        for (int index = 0, len = encodedChars.length; index < len; index++) {
            switch (index % mask) {
            case 0:
                encodedChars[index] ^= '5';
                break;
            case 1:
                encodedChars[index] ^= '8';
                break;
            case 2:
                encodedChars[index] ^= 'W';
                break;
            case 3:
                encodedChars[index] ^= 'a';
                break;
            default:
                encodedChars[index] ^= 'C';
            }
        }
        return new String(encodedChars).intern();
    }
}
