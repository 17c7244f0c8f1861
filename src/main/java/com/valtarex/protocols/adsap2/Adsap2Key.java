/*
 * Holds a server address and port together with a client's private key and certificate arrays, and
 * compares them by value. equals checks the arrays element by element, while hashCode uses only
 * the address and port. Keys that differ only in credentials therefore share a hash but stay
 * distinct. There are no setters.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

/**
 * The key of Adsap2ConnectionPool: the server's address and port and the credentials a client connects with.
 */
public class Adsap2Key
{
	private String address;
	private int port;
	private PrivateKey privateKey;
	private X509Certificate[] clientCertificates;
	private X509Certificate[] trustedCertificates;

	public Adsap2Key(String address, int port, PrivateKey privateKey, X509Certificate[] clientCertificates,
			X509Certificate[] trustedCertificates)
	{
		this.address = address;
		this.port = port;
		this.privateKey = privateKey;
		this.clientCertificates = clientCertificates;
		this.trustedCertificates = trustedCertificates;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public X509Certificate[] getClientCertificates()
	{
		return clientCertificates;
	}

	public X509Certificate[] getTrustedCertificates()
	{
		return trustedCertificates;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Adsap2Key))
		{
			return false;
		}
		Adsap2Key k = (Adsap2Key) o;
		// address must be non-null here or this throws NullPointerException; a null privateKey or
		// null arrays compare equal only to null.
		return address.equals(k.address) && port == k.port && Objects.equals(privateKey, k.privateKey)
				&& Arrays.equals(clientCertificates, k.clientCertificates)
				&& Arrays.equals(trustedCertificates, k.trustedCertificates);
	}

	@Override
	public int hashCode()
	{
		// Equal keys have the same address and port, so their hashes match. For example, port 4000
		// adds 4000 to 31 times the address hash.
		return address.hashCode() * 31 + port;
	}
}
