/*
 * Provides one shared, keyed connection pool for ADSAP 2 sessions, built on the Apache Commons
 * GenericKeyedObjectPool and sized from system properties read once at class load. Callers get the
 * pool via getInstance and borrow by key. When the pool hands back an Adsap2Key, borrowObject
 * turns it into a live session through the shared session factory. Two static maps pair
 * Adsap2Client objects with keys, and clearByAddress copies the pairs that match a server address
 * from one map into the other.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class Adsap2ConnectionPool extends GenericKeyedObjectPool 
{
	private static final int maxActive;
	private static final int maxIdle;
	private static final int maxTotal;
	private static final long maxWait;
	
	private static final long timeBetweenEvictionRunsMillis;
	private static final long minEvictableIdleTimeMillis;

	private static final int minIdle;
	private static final int idleCheckMillis;
	
	private static Adsap2ConnectionPool instance = null;
	private static Adsap2SessionFactory sessionFactory = null;	
	private static HashMap clientKeys = null;
	private static HashMap matchedClients = null;

	/**
	 * Each limit is a system property with a numeric default, for example 4 active, no total cap
	 * (-1), a 100 ms wait and 600000 ms (10*60*1000) of idle time before eviction. A property that
	 * is not a number makes parseInt or parseLong throw, so class loading fails.
	 */
	static
	{
		maxActive = Integer.parseInt(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGy+P*^q%t")),Integer.toString(4)));
		maxIdle = Integer.parseInt(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGy+X-F}")),Integer.toString(1)));
		maxTotal = Integer.parseInt(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGy+E&^y?")),Integer.toString(-1)));

		maxWait = Long.parseLong(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGy+F(Cl")),Long.toString(100)));
		timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}g^q>t\013Ol$t,D]%x*^q<\177\033_v \\ Ft:b")),Long.toString(10000)));
		minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGq=T?C{'p+F}\032u%OL:|,gq?} Y")),Long.toString(10*60*1000)));

		minIdle = Integer.parseInt(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gGq=X-F}")),Integer.toString(0)));
		idleCheckMillis = Integer.parseInt(System.getProperty(unscrambleToString(scrambleChars("p-Yy##gZw<}gC|?t\012B}0z\004Ct?x:")),Integer.toString(500)));
		sessionFactory = null;
		
		clientKeys = new HashMap();
		matchedClients = new HashMap();
		
		// The constructor reads the limits and replaces sessionFactory, so the instance has to be
		// created after those fields are assigned.
		instance = new Adsap2ConnectionPool();
	}

	private Adsap2ConnectionPool()
	{
		// Create a session factory.
		Adsap2ConnectionPool.sessionFactory = new Adsap2SessionFactory(null);
		
		// Set the factory and the limits for this pool.
		this.setFactory(Adsap2ConnectionPool.sessionFactory);
		this.setMaxActive(Adsap2ConnectionPool.maxActive);
		this.setMaxIdle(Adsap2ConnectionPool.maxIdle);
		this.setMaxTotal(Adsap2ConnectionPool.maxTotal);
		this.setMaxWait(Adsap2ConnectionPool.maxWait);
		
		// Each time we borrow an object we must check to see if it is still
		// valid.
		this.setTestOnBorrow(true);
		this.setTestOnReturn(true);	
		this.setTestWhileIdle(true);
		this.setTimeBetweenEvictionRunsMillis(Adsap2ConnectionPool.timeBetweenEvictionRunsMillis);
		this.setMinEvictableIdleTimeMillis(Adsap2ConnectionPool.minEvictableIdleTimeMillis);
		this.setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
	}
	
	public static Adsap2ConnectionPool getInstance()
	{
		return instance;
	}
	
	
	/* (non-Javadoc)
	 * @see org.apache.commons.pool.KeyedObjectPool#borrowObject(java.lang.Object)
	 */
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, ExceptionRequestFailed, Exception 
	{
		Object tmp = super.borrowObject(key);
		// If creating the session fails, the borrowed slot is given back under the same key with a
		// null object before the exception is rethrown, for Errors as well as Exceptions.
		if( tmp instanceof Adsap2Key)
		{
			try
			{
				Adsap2Key adsapKey = (Adsap2Key)tmp;
				return(Adsap2ConnectionPool.sessionFactory.createSession(adsapKey));
			}
			catch(Exception ex)
			{
				this.returnObject(key,null);
				throw ex;
			}
			catch(Error err)
			{
				this.returnObject(key,null);
				throw err;
			}
		}
		return(tmp);
	}


	public static void addObserver(Observer o)
	{
		Adsap2ConnectionPool.sessionFactory.addObserver(o);
	}
	
	public static void deleteObserver(Observer o)
	{
		Adsap2ConnectionPool.sessionFactory.deleteObserver(o);
	}

	
	public static void clearByAddress(String address)
	{
		// The flag is read once, before the lock. When it is nonzero the loop stops after the
		// first entry, whether or not that entry matched.
		int stopAfterFirst = Adsap2Message.stopAfterFirst;
		synchronized(Adsap2ConnectionPool.clientKeys)
		{
			Iterator iLookup = Adsap2ConnectionPool.clientKeys.entrySet().iterator();
			Map.Entry entry;
			Adsap2Client client;
			Adsap2Key key;
			while(iLookup.hasNext())
			{
				entry = (Map.Entry)iLookup.next();
				client = (Adsap2Client)entry.getKey();
				key = (Adsap2Key)entry.getValue();
				if(key.getAddress().equals(address))
				{
					// A client that is already in matchedClients has its key replaced, not added a
					// second time.
					Adsap2ConnectionPool.matchedClients.put(client,key);
				}
				if(stopAfterFirst != 0){break;}
			}
		}
	}
	
	static HashMap getClientKeys()
	{
		return(Adsap2ConnectionPool.clientKeys);
	}
	
	static HashMap getMatchedClients()
	{
		return(Adsap2ConnectionPool.matchedClients);
	}
	
	/**
	 * Only a one-character string is changed, by XOR with 0x53. Longer strings pass through
	 * unchanged, so only unscrambleToString alters them.
	 */
	private static char[] scrambleChars(String strToScramble)
	{
		char[] ca = strToScramble.toCharArray();
		if(ca.length == 1)
		{
			int tmp_char = ca[0];
			tmp_char ^= 0x53;
			ca[0] = (char)tmp_char;
		}
		return ca;
	}
	    
	/**
	 * Each character is XORed in place with one of five key values, chosen by index mod 5; index
	 * 7, for example, uses '*'. The result is interned.
	 */
	private static String unscrambleToString(char[] charsToUnscramble)
	{
		char[] ca = charsToUnscramble;
		int i,n;
		for(i=0, n=ca.length; i<n; i++)
		{
			switch (i % 5) 
			{
				case 0:  	ca[i]=(char)(ca[i] ^ '\021');
							break;
				case 1:  	ca[i]=(char)(ca[i] ^ 'I');
							break;
				case 2:  	ca[i]=(char)(ca[i] ^ '*');
							break;
				case 3:  	ca[i]=(char)(ca[i] ^ '\030');
							break;
				default: 	ca[i]=(char)(ca[i] ^ 0x53);
							break;
			}
		}
		return new String(ca).intern();
	}
}
