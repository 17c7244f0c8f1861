/*
 * Holds an address, a user name and a password. Two keys are equal only when all three match,
 * where null equals only null.
 */
package com.valtarex.protocols.asmp;

/**
 * Key of AsmpConnectionPool: the appliance's address and the user that logs in.
 */
public class AsmpKey
{
	private String address;
	private String username;
	private String password;

	public AsmpKey(String address, String username, String password)
	{
		this.address = address;
		this.username = username;
		this.password = password;
	}

	public String getAddress()
	{
		return address;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof AsmpKey))
		{
			return false;
		}
		AsmpKey key = (AsmpKey) o;
		return same(address, key.address) && same(username, key.username) && same(password, key.password);
	}

	public int hashCode()
	{
		// The hash leaves out the password. Keys that differ only in password share a hash but
		// stay unequal, which still agrees with equals.
		return (address == null ? 0 : address.hashCode()) ^ (username == null ? 0 : username.hashCode());
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
