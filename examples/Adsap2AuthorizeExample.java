/*
 * Generates two RSA key pairs with self-signed certificates, finds a free loopback port, and
 * starts an ADSAP2 server whose handler trusts the client's chain. A client that trusts the
 * server's chain then connects, sends an authorize request with the user and password from the
 * command line, prints the returned status and ends its session. The server is stopped in a
 * finally block, so it shuts down even when the client fails.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;
import com.valtarex.protocols.adsap2.AbstractAdsap2RequestHandler;
import com.valtarex.protocols.adsap2.Adsap2AuthorizeReply;
import com.valtarex.protocols.adsap2.Adsap2AuthorizeRequest;
import com.valtarex.protocols.adsap2.Adsap2Client;
import com.valtarex.protocols.adsap2.Adsap2Server;

/**
 * The library's example: an ADSAP2 server on a loopback port authorizes a user for a client.
 * Both sides hold an RSA key with a self-signed certificate and trust the other's.
 * Run it with: bash scripts/example.sh USER PASSWORD
 */
public class Adsap2AuthorizeExample
{
    /** Authorizes "alice" with the password "secret" (status 0); any other user or password gets status 1. */
    static class Handler extends AbstractAdsap2RequestHandler
    {
        /**
         * The same array is returned for every connection id.
         */
        final X509Certificate[] trusted;

        Handler(X509Certificate[] trusted)
        {
            this.trusted = trusted;
        }

        public X509Certificate[] getCertificates(String connectionId)
        {
            return trusted;
        }

        protected Adsap2AuthorizeReply handleAuthorizeRequest(String connectionId, Adsap2AuthorizeRequest request)
                throws ExceptionRequestFailed
        {
            // The literals are the receivers of equals, so a null user name or password gives
            // false instead of throwing; matching is exact and case-sensitive.
            boolean known = "alice".equals(request.getUsername()) && "secret".equals(request.getPassword());
            // getTargetTypes reads a count field and then that many names; the client below sends
            // one, so this prints "... on appliance: granted" for the default credentials.
            System.out.println("server: " + connectionId + " asks for " + request.getUsername() + " on "
                    + String.join(",", request.getTargetTypes()) + (known ? ": granted" : ": refused"));
            return Adsap2AuthorizeReply.createAuthorizeReply(known ? 0 : 1);
        }
    }

    public static void main(String[] args) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair serverKeys = generator.generateKeyPair();
        KeyPair clientKeys = generator.generateKeyPair();
        // Each certificate uses its name as both issuer and subject and is signed with the pair's
        // own private key.
        X509Certificate[] serverChain = {PKIHelper.generateCertificate("CN=example server", serverKeys)};
        X509Certificate[] clientChain = {PKIHelper.generateCertificate("CN=example client", clientKeys)};

        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed here, before the
        // server binds that port.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // The server presents serverChain and accepts the client's chain through the handler; the
        // client below is given the mirror arrangement.
        Adsap2Server server = new Adsap2Server(serverKeys.getPrivate(), serverChain, new Handler(clientChain));
        server.setPort(port);
        server.startService();
        try
        {
            Adsap2Client client = new Adsap2Client(InetAddress.getLoopbackAddress(), clientKeys.getPrivate(),
                    clientChain, serverChain);
            client.setServerPort(port);
            // The session needs the port set first, and it must be established before authorize is
            // called.
            client.establishSession();
            // Missing arguments fall back to the credentials the handler accepts, so with no
            // arguments status 0 is printed; "bob" with the default password gives status 1.
            String user = args.length > 0 ? args[0] : "alice";
            String password = args.length > 1 ? args[1] : "secret";
            Adsap2AuthorizeReply reply = client.authorize(user, password, "local", new String[] {"appliance"});
            System.out.println("client: authorize " + user + " -> status " + reply.getStatus());
            client.stopSession();
        }
        finally
        {
            server.stopService();
        }
    }
}
