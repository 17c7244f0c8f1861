// Stand-in for com.mindbright.ssh2.SSH2Transport of the MindTerm SSH library, which no registry serves. It hands
// the SSH transport (connection, version exchange, key exchange) on to the client of org.apache.sshd:sshd-core,
// with the host key algorithms of the preferences and the given random source, and gives the event handler's
// kexAuthenticateHost the server's host key.
package com.mindbright.ssh2;

import com.mindbright.nio.NetworkConnection;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.random.AbstractRandom;
import org.apache.sshd.common.signature.BuiltinSignatures;

public class SSH2Transport
{
    private static final long TIMEOUT_MILLIS = 30000;

    private final NetworkConnection connection;
    private final SSH2Preferences prefs;
    private final SecureRandomAndPad random;
    private SSH2TransportEventAdapter eventHandler;
    private SshClient client;
    private ClientSession session;

    public SSH2Transport(NetworkConnection connection, SSH2Preferences prefs, SecureRandomAndPad random)
    {
        this.connection = connection;
        this.prefs = prefs;
        this.random = random;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    public void boot() throws IOException
    {
        client = SshClient.setUpDefaultClient();
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        String hostKeyAlgorithms = prefs.getPreference(SSH2Preferences.HOST_KEY_ALG);
        if (hostKeyAlgorithms != null && hostKeyAlgorithms.length() > 0)
        {
            client.setSignatureFactories(new ArrayList<>(
                    BuiltinSignatures.parseSignatureList(hostKeyAlgorithms).getParsedFactories()));
        }
        client.setRandomFactory(() -> new AbstractRandom()
        {
            public void fill(byte[] bytes, int start, int len)
            {
                byte[] temp = new byte[len];
                random.nextBytes(temp);
                System.arraycopy(temp, 0, bytes, start, len);
            }

            public int random(int n)
            {
                return random.nextInt(n);
            }

            public String getName()
            {
                return "SecureRandomAndPad";
            }
        });
        client.setServerKeyVerifier((clientSession, address, serverKey) ->
                eventHandler == null || eventHandler.kexAuthenticateHost(this, new SSH2Signature(serverKey)));
        client.start();
        session = client.connect(System.getProperty("user.name"), connection.getAddress(), null, null)
                .verify(TIMEOUT_MILLIS).getSession();
    }

    public void waitForKEXComplete() throws IOException
    {
        Set<ClientSessionEvent> state = session.waitFor(
                EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), TIMEOUT_MILLIS);
        if (!state.contains(ClientSessionEvent.WAIT_AUTH) || state.contains(ClientSessionEvent.CLOSED))
        {
            throw new IOException("key exchange with " + connection.getAddress() + " failed: " + state);
        }
    }

    public void normalDisconnect(String description)
    {
        try
        {
            if (session != null && session.isOpen())
            {
                session.disconnect(SshConstants.SSH2_DISCONNECT_BY_APPLICATION, description);
            }
        }
        catch (IOException e)
        {
            // the session is closed below in any case
        }
        finally
        {
            if (client != null)
            {
                client.stop();
            }
        }
    }
}
