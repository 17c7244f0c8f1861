/*
 * Keeps one process-wide keyed session pool on commons-pool's GenericKeyedObjectPool, keyed by
 * address, with limits and eviction timings read from system properties when the class
 * initializes. The private constructor installs a SessionFactory and applies those settings, and
 * getInstance returns the single instance built during class loading. borrowObject turns a String
 * handed back by the pool into a session through the factory and gives the slot back if that
 * fails. Observer registration goes to the shared factory, and the retry count and delay are
 * passed to the package unchanged.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool {

	/**
	 * Each setting is read once at class initialization from a system property, with the second
	 * argument as default; a value that does not parse throws NumberFormatException and fails
	 * class initialization. maxActive caps sessions borrowed per address, 4 by default, and
	 * maxIdle keeps at most 1 idle.
	 */
	private static final int maxActive = Integer.parseInt(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols-\023b^>4\033lz")), Integer
			.toString(4)));
	private static final int maxIdle = Integer.parseInt(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols-\023bV9,\027")), Integer
			.toString(1)));
	/**
	 * The default of -1 is negative, which commons-pool treats as no overall cap across addresses.
	 */
	private static final int maxTotal = Integer.parseInt(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols-\023bK24\023v")), Integer
			.toString(-1)));
	/**
	 * With WHEN_EXHAUSTED_BLOCK, a borrow on an address already at maxActive waits up to this many
	 * milliseconds, 100 by default, before the pool throws.
	 */
	private static final long maxWait = Long.parseLong(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols-\023bH<)\006")), Long
			.toString(100)));

	/**
	 * An eviction run starts every 10000 ms by default, and an idle session becomes evictable
	 * after 600000 ms, ten minutes.
	 */
	private static final long timeBetweenEvictionRuns = Long.parseLong(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols4\033wz\037%\006mz8.7lv>4\033uq\0175\034i")), Long
			.toString(10000)));
	private static final long minEvictableIdleTime = Long.parseLong(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols-\033tZ+)\021n~?,\027S{1%&sr8")), Long
			.toString(600000)));
	
	private static final int retries = Integer.parseInt(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols2\027nm4%\001")), Integer.toString(0)));
	private static final int retryDelay = Integer.parseInt(System.getProperty(decodeString(decodeChars("yp0n\004{s)!\000\177gs!\001wos!\034uq$-\035ols2\027nm$\004\027v~$")), Integer.toString(500)));

	/**
	 * Must stay above instance: static initializers run in textual order, so this null is assigned
	 * first and the constructor's assignment survives; swapped, the null would overwrite the
	 * constructed factory.
	 */
	private static SessionFactory factory = null;

	private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool();

	private AnonymousAsmpConnectionPool() {
		factory = new SessionFactory(null);
		setFactory(factory);
		setMaxActive(maxActive);
		setMaxIdle(maxIdle);
		setMaxTotal(maxTotal);
		setMaxWait(maxWait);

		// All three flags make the pool validate sessions through the factory on borrow, on return
		// and during eviction runs.
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);

		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRuns);
		setMinEvictableIdleTimeMillis(minEvictableIdleTime);

		setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
	}

	public static AnonymousAsmpConnectionPool getInstance() {
		return instance;
	}
	
	@Override
	public Object borrowObject(Object address) throws UnknownHostException, IOException, Exception {	    
        Object returnedObject = super.borrowObject(address);
        // the pool hands out the address until a session has been created for it
        if (returnedObject instanceof String) {
            try
            {
                returnedObject = factory.createSession((String)returnedObject);
            }
            catch(UnknownHostException ex)
            {
                // Hands a null back under the same address so the slot the borrow took is released
                // before the exception reaches the caller; UnknownHostException is caught ahead of
                // its superclass IOException, but both paths do the same.
                this.returnObject(address, null);
                throw ex;
            }
            catch(IOException ex)
            {
                this.returnObject(address, null);
                throw ex;
            }
            catch(RuntimeException ex)
            {
                this.returnObject(address, null);
                throw ex;
            }
            catch(Error ex)
            {
                this.returnObject(address, null);
                throw ex;
            }
        }
        return returnedObject;
	}
	
	/**
	 * factory is only assigned by the private constructor during class initialization, so these
	 * static delegates see the one factory every borrow uses.
	 */
	public static void addObserver(Observer observer) {
		factory.addObserver(observer);
	}
	
	public static void deleteObserver(Observer observer) {
		factory.deleteObserver(observer);
	}
	
	static int getRetries() {
		return retries;
	}
	
	static int getRetryDelay() {
		return retryDelay;
	}
    /**
     * Only a one-character input is changed, by XOR with a fixed char; longer inputs come back as
     * their plain char array.
     */
    private static char[] decodeChars(String text) {
        char encodedChars[] = text.toCharArray();
        if (encodedChars.length == 1) {
            encodedChars[0] ^= 'r';
        }
        return encodedChars;
    }

    /**
     * XORs each char in place with one of five fixed chars picked by index mod 5, so index 5 uses
     * the same char as index 0; interning makes equal results share one String.
     */
    private static String decodeString(char encodedChars[]) {
        final int mask = 5;
        for (int index = 0, len = encodedChars.length; index < len; index++) {
            switch (index % mask) {
            case 0:
                encodedChars[index] ^= '\032';
                break;
            case 1:
                encodedChars[index] ^= '\037';
                break;
            case 2:
                encodedChars[index] ^= ']';
                break;
            case 3:
                encodedChars[index] ^= '@';
                break;
            default:
                encodedChars[index] ^= 'r';
            }
        }
        return new String(encodedChars).intern();
    }
}
