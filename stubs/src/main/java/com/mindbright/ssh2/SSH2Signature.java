// Stand-in for com.mindbright.ssh2.SSH2Signature of the MindTerm SSH library, which no registry serves: the
// server's host key, whose signature of the key exchange sshd-core has checked.
package com.mindbright.ssh2;

import java.security.PublicKey;

public class SSH2Signature
{
    private final PublicKey publicKey;

    SSH2Signature(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }
}
