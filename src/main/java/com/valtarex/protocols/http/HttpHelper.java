/*
 * Checks whether an HTTP connection can be opened to a given host. httpPing appends the host to a
 * stored prefix, opens a connection and returns true only if connecting succeeds and stopFlag is
 * zero. Any failure is logged through Trace when tracing is on. The prefix and message texts are
 * built once, when the class loads, by passing each array entry through encodeChars and then
 * decodeString.
 */
package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper for simple HTTP checks.
 */
public class HttpHelper {
    private HttpHelper() { }



    /**
     * Any nonzero value makes httpPing return false even after a successful connect.
     */
    public static int stopFlag;
    
    private static final String[] strings = {decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("iw\023/\005.,")), decodeString(encodeChars(""))};

    public static boolean httpPing(String ipAddress)
    {
        // The host is appended unchecked; if the result is not a valid URL, new URL throws an
        // IOException subclass, which the outer catch turns into false.
        String address = strings[4] + ipAddress;
        boolean connected = true;
        
        try
        {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();

            // A connection that is not HTTP counts as unreachable.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection)connection;

                try
                {
                    // Connecting and then disconnecting tests reachability without sending a
                    // request body or reading a response.
                    http.connect();
                    http.disconnect();

                    if (stopFlag != 0)
                    {
                        connected = false;

                        if(Trace.isTraceEnabled()) Trace.logError(strings[5], strings[0] + address);
                    }
                }
                catch(IOException ex)
                {
                    connected = false;
                    
                    if(Trace.isTraceEnabled()) Trace.logInfo(strings[3], strings[1] + address + strings[2] + ex.toString());
                }
                
            }
            else
            {
               connected = false;
               
               if(Trace.isTraceEnabled()) Trace.logError(strings[5], strings[0] + address);
            }
        }
        catch(IOException ex)
        {
            connected = false;
            
            if(Trace.isTraceEnabled()) Trace.logInfo(strings[3], strings[1] + address + strings[2] + ex.toString());
        }

        return connected;
    }
    // Controllo le stringhe inserite all'interno del file e le decripto
    private static char[] encodeChars(String x) {
        char[] arr = x.toCharArray();
        if(arr.length == 1) {
             arr[0] = (char)(arr[0] ^ 63);
        }
        return arr;
     }
    private static String decodeString(char[] e) {
        // Each char is XORed with a key chosen by its position modulo 5, so indexes 0 and 5 both
        // use 1, and index 1 uses 3.
        for(int i = 0; i < e.length; i++) {
              int k=0;
              switch(i%5) {
                 case 0:  k = 1;  break;
                 case 1:  k = 3; break;
                 case 2:  k = 103; break;
                 case 3: k = 95; break;
                 default: k = 63; break;
              }
              e[i] = (char)(e[i] ^ k);
        }
        return new String(e).intern();
     }
}
