// Stand-in for com.mindbright.ssh2.SSH2TransportEventAdapter of the MindTerm SSH library, which no registry
// serves: the transport's event handler; by default it accepts the server's host key.
package com.mindbright.ssh2;

public class SSH2TransportEventAdapter
{
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        return true;
    }
}
