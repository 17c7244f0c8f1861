package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper
{
    /**
     * Read by SSHHelper: when non-zero, a newly made secure random generator is seeded a second time.
     */
    public static int controlFlag;

    /**
     * Creates a socket factory that authenticates with the given key and certificate chain and trusts the given
     * certificates (the platform's trusted authorities where none are given).
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey privateKey, X509Certificate[] certificateChain,
                                                       X509Certificate[] trustedCertificates) throws IOException
    {
        try
        {
            TrustManager[] trustManagers = null;
            if (trustedCertificates != null)
            {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                for (int i = 0; i < trustedCertificates.length; i++)
                {
                    trustStore.setCertificateEntry("trusted" + i, trustedCertificates[i]);
                }
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trustStore);
                trustManagers = factory.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] {new CertificateKeyManager(privateKey, certificateChain)}, trustManagers, null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            Trace.logError("SSLHelper", "cannot create the SSL context", e);
            throw new IOException(e);
        }
    }

    /**
     * Creates a client SSL socket over the given socket, or over a new connection to host and port when socket is
     * null, and completes the handshake.
     */
    public static SSLSocket createSSLSocket(Socket socket, String host, int port, int timeout, String[] ciphers,
                                            SSLSocketFactory factory) throws IOException, ExceptionRequestFailed
    {
        if (factory == null)
        {
            Trace.logError("SSLHelper", "no socket factory");
            throw new ExceptionRequestFailed();
        }
        if (socket == null)
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
        }
        SSLSocket sslSocket = (SSLSocket)factory.createSocket(socket, host, port, true);
        if (ciphers != null)
        {
            sslSocket.setEnabledCipherSuites(ciphers);
        }
        sslSocket.setUseClientMode(true);
        sslSocket.setSoTimeout(timeout);
        sslSocket.startHandshake();
        return sslSocket;
    }
}
