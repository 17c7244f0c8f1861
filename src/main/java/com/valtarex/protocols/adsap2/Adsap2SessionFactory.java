package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * The factory behind Adsap2ConnectionPool. The pool first holds the Adsap2Key itself; borrowObject turns it into a
 * connected Adsap2Client through createSession. A client is valid while its session is active and its address has
 * not been cleared; observers are told (with the key) when a client is found broken.
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
	Adsap2SessionFactory(Observer observer)
	{
		if (observer != null)
		{
			addObserver(observer);
		}
	}

	/**
	 * Creates a client for the key and establishes its session.
	 */
	Adsap2Client createSession(Adsap2Key key) throws UnknownHostException, IOException, ExceptionRequestFailed
	{
		Adsap2Client client = new Adsap2Client(InetAddress.getByName(key.getAddress()), key.getPrivateKey(),
				key.getClientCertificates(), key.getTrustedCertificates());
		client.setServerPort(key.getPort());
		client.establishSession();
		HashMap clientKeys = Adsap2ConnectionPool.getClientKeys();
		synchronized (clientKeys)
		{
			clientKeys.put(client, key);
		}
		return client;
	}

	public Object makeObject(Object key)
	{
		return key;
	}

	public void destroyObject(Object key, Object obj) throws Exception
	{
		if (obj instanceof Adsap2Client)
		{
			HashMap clientKeys = Adsap2ConnectionPool.getClientKeys();
			synchronized (clientKeys)
			{
				clientKeys.remove(obj);
				Adsap2ConnectionPool.getMatchedClients().remove(obj);
			}
			((Adsap2Client) obj).stopSession();
		}
	}

	public boolean validateObject(Object key, Object obj)
	{
		if (!(obj instanceof Adsap2Client))
		{
			return obj instanceof Adsap2Key;
		}
		Adsap2Client client = (Adsap2Client) obj;
		if (!client.isSessionActive())
		{
			Trace.logInfo("Adsap2SessionFactory", "client found broken");
			setChanged();
			notifyObservers(key);
			return false;
		}
		synchronized (Adsap2ConnectionPool.getClientKeys())
		{
			return !Adsap2ConnectionPool.getMatchedClients().containsKey(client);
		}
	}

	public void activateObject(Object key, Object obj)
	{
	}

	public void passivateObject(Object key, Object obj)
	{
	}
}
