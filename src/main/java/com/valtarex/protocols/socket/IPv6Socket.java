/*
 * Socket subclass that connects to a remote host and picks its own local source address when the
 * remote address is IPv6. The three-argument constructor connects directly when the address text
 * has no colon. Otherwise it sets fallbackActive and calls connectViaInterfaces, which scans
 * network interfaces through chooseLocalAddress, bestMatchingAddress and getHardwareTail, then
 * binds to the chosen address on a random port and connects with the timeout. Failures are logged
 * rather than thrown, so callers must check isConnected(). In the fallback mode getLocalAddress
 * reports the chosen address.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class IPv6Socket extends Socket
{

  /**
   * Set to true only after the interface-based connect succeeds.
   */
  public boolean m_bExit = false;

  IPv6Socket delegate = null;

  InetAddress localAddress = null;
  InetAddress remoteAddress = null;
  /**
   * Set by chooseLocalAddress; once it is non-null the interface scan stops.
   */
  InetAddress boundAddress = null;

  /**
   * The three-argument constructor always overwrites this default.
   */
  int port = 22;

  boolean fallbackActive = false;

  /**
   * Passed to Socket.connect in milliseconds, where 0 means no time limit.
   */
  int connectTimeout = 0;

	/**
	 * Leaves fallbackActive false, so getLocalAddress simply defers to Socket.
	 */
	public IPv6Socket() throws IOException
  {
    super();
  }

  public IPv6Socket(final InetAddress addr,int port,int connectTimeout)
  {
      Trace.logInfo(strings[26],strings[25] + addr.getHostAddress() + strings[28]+port);

      this.remoteAddress = addr;
      this.port = port;
      this.connectTimeout = connectTimeout;

      // getHostAddress of an IPv6 address contains colons and that of an IPv4 address never does,
      // so only IPv4 takes the plain path below.
      InetSocketAddress dest = new InetSocketAddress(addr,port);

      //Plain connect first; a failure here ends the attempt
      if( addr.getHostAddress().contains(":") == false )
      {
        Trace.logInfo(strings[30],strings[31]);
          try
          {
            // No timeout is given here, unlike the IPv6 path, so this call waits with no limit of
            // its own.
            super.connect(dest);

            return; //All done
          }
          catch(IOException e)
          {
            // The exception is swallowed, and the caller receives an unconnected socket.
            e.printStackTrace();
            return;
          }
      }

      Trace.logInfo(strings[29],strings[27]);

      // Set before the scan, so getLocalAddress uses the chosen or fixed address even when the
      // scan finds nothing.
      fallbackActive = true;

      connectViaInterfaces(dest);
  }

    /**
     * The destination it connects to comes from the remoteAddress and port fields, so these must
     * be set before the call.
     */
    private void connectViaInterfaces(final SocketAddress addr)
    {
      Trace.logInfo(strings[7], strings[12]);

      try
      {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

         //Outer loop to go through the interfaces
        for(NetworkInterface networkInterface : Collections.list(interfaces))
        {
          try
          {
            //This sets the variable: boundAddress which is used below
            chooseLocalAddress(networkInterface);

            // The scan stops at the first interface that yields an address, in the order the
            // system lists the interfaces.
            if(m_bExit || boundAddress != null)
              break;
          }
          catch (IOException e)
          {
            // Rethrown to the outer catch, which logs the error and ends the whole attempt.
            throw e;
          }
        } //End of outer loop that goes through the network interfaces

        //If set, bind to a random local port and connect
        if(boundAddress != null)
        {
          try
          {
            // Returns a port from 49152 to 51152 inclusive; if that port is busy, bind throws and
            // the catch below logs it.
            int localPort = randomInRange(49152, 51152);

            Trace.logInfo(strings[14],strings[3] + boundAddress.getHostAddress() + strings[8] + localPort);

            // Binding must happen before connect so that the connection leaves from boundAddress.
            super.bind(new InetSocketAddress(boundAddress, localPort));

            Trace.logInfo(strings[16],strings[10] + boundAddress.getHostAddress());

            SocketAddress destAddr = new InetSocketAddress(remoteAddress, this.port);

            try
            {
              super.connect(destAddr, connectTimeout);

              Trace.logInfo(strings[5],strings[13] + remoteAddress.getHostAddress());

              if(isConnected())
              {
                Trace.logInfo(strings[11],strings[4]);

                m_bExit = true;

                // Recorded only on success; otherwise getLocalAddress falls back to its fixed
                // address.
                this.localAddress = boundAddress;
              }
            }
            catch(IOException e)
            {
              throw e;
            }
          }
          catch(IOException e)
          {
            Trace.logError(strings[9],strings[6] + e);
          }
        }
      }
      catch (IOException e)
      {
        Trace.logError(strings[17],strings[15] + e);
      }
    }

    public IPv6Socket getIPv6Socket()
    {
      return this;
    }

    @Override
    public InetAddress getLocalAddress()
    {
      // Direct IPv4 connections report whatever address the OS used.
      if( fallbackActive == false )
      {
        Trace.logInfo(strings[21],strings[24]);

        return super.getLocalAddress();
      }

      if(localAddress == null)
      {
        //If localAddress isn't set then fall back to a fixed address
        localAddress = new InetSocketAddress(strings[23], 0).getAddress();

        Trace.logInfo(strings[18],strings[19]);
      }

      Trace.logInfo(strings[22],strings[20] + localAddress.getHostAddress());

      return localAddress;
    }

  /**
   * Filters one interface's addresses and stores the best candidate in boundAddress, which stays
   * unchanged when nothing qualifies.
   */
  private void chooseLocalAddress(NetworkInterface ni) throws SocketException
  {

    Trace.logInfo(strings[33],strings[32]);


    Vector<InetAddress> validAddresses = new Vector<InetAddress>();

      for(InetAddress test : Collections.list(ni.getInetAddresses()) )
      {
        //Reject invalid addresses
            if( test.isLoopbackAddress() || test.isAnyLocalAddress() || test.isLinkLocalAddress() )
            {
              continue;
            }

            // Example: 2001:db8::1 has first byte 0x20 = 32 and fd12::1 has 0xfd, so both pass the
            // test below; fe80:: addresses were already skipped as link-local.
            byte[] addr = test.getAddress();

            // The loop runs twice, so every accepted address is stored twice; bestMatchingAddress
            // keeps the first of equal scores, so the result is unchanged.
            for(int i=0;i<2;i++)
            {
                 //Accept a first byte of 32..64, and FC00/FD00 ,aka FC00::/7
                 //which is for private IPv6 addresses
                 if( (addr[0] >= 32 && addr[0] <= 64) ||
                     addr[0] == (byte)252 ||
                     addr[0] == (byte)253 )
                 {
                   validAddresses.add(test);
                 }
            }
      }

      //Need to choose best matching address now that we have validated all of them
      if( validAddresses.size() > 0 )
        {
            // This may return null, and the scan then moves on to the next interface.
            boundAddress = bestMatchingAddress(validAddresses,this.remoteAddress, ni );
        }
  }

  /**
   * Returns the candidate whose text shares the longest leading prefix with dest, among those
   * ending in the NIC's last two MAC bytes, or null when none do.
   */
  private InetAddress bestMatchingAddress(Vector<InetAddress> addrs,InetAddress dest,NetworkInterface local)
  {
      if(addrs == null || dest == null || local == null)
      {
        Trace.logInfo(strings[1],strings[2]);

        return new InetSocketAddress(strings[0], 0).getAddress();
      }

      String destStr = dest.getHostAddress();

      int bestMatchCount = -1;
      int bestMatchIndex = -1;
      int matchCount = 0;

      // Example: MAC 00:1a:2b:3c:4d:5e gives tail 4d 5e, which matches an EUI-64 address ending in
      // fe3c:4d5e.
      byte[] macTail = getHardwareTail(local);

      //Pick the address sharing the longest prefix with the destination
      for(int i=0;i<addrs.size();i++)
      {
        matchCount = 0;

        InetAddress tempAddr = addrs.elementAt(i);
        byte[] addrBytes = tempAddr.getAddress();

        int addrLen = addrBytes.length ;

        //Only consider addresses ending in the last two bytes of the NIC's MAC
        if(macTail == null || addrBytes[addrLen - 2] != macTail[0] ||
            addrBytes[addrLen - 1] != macTail[1])
        {
            continue;
        }

        String sourceStr = tempAddr.getHostAddress();

        // Example: dest 2001:db8:0:1:0:0:0:5 and source 2001:db8:0:1:21a:2bff:fe3c:4d5e share
        // "2001:db8:0:1:", so the count is 13.
        for(int j=0;j<sourceStr.length() && j<destStr.length();j++)
        {
          if(sourceStr.charAt(j) == destStr.charAt(j))
          {
            matchCount++;
          }
          else
          {
            break;
          }
        }

        // A strict comparison keeps the earliest address when scores tie.
        if(matchCount > bestMatchCount)
        {
          bestMatchCount = matchCount;
          bestMatchIndex = i;
        }
      }

      return bestMatchIndex < 0 ? null : addrs.elementAt(bestMatchIndex);
  }

  /**
   * Returns the last two bytes of the MAC, or null on error or when there is no MAC; an array of
   * length 0 or 1 is returned as it is.
   */
  private byte[] getHardwareTail(NetworkInterface ni)
  {
    byte[] hwEnd = null;

    try
    {
      hwEnd = ni.getHardwareAddress();
    }
    catch (SocketException e)
    {
      e.printStackTrace();

      return null;
    }

     if(hwEnd == null)
     {
       return null;
     }

     int hwLen = hwEnd.length;

     if(hwLen > 1)
     {
       hwEnd = new byte[] {hwEnd[hwLen-2] ,hwEnd[hwLen-1]};
     }

      return hwEnd;
  }

  /**
   * Both ends are inclusive: for 49152 to 51152, 2001 times a double in [0,1) truncates to 0 to
   * 2000, and adding min gives 49152 to 51152.
   */
  private int randomInRange(int min,int max)
  {
  	double fRand = new Random().nextDouble();
  	long lDiff = (long)(((long)max-min+1) * fRand);
  	return (int)(lDiff + min);
  }

	/**
	 * A single-character input gets one extra XOR before decodeString runs.
	 */
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x21;
		}
		return chars;
	}

	/**
	 * XORs each character with a key cycled by index modulo 5 and interns the result used to fill
	 * strings.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 120;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] strings = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
};
 }
