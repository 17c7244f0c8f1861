/*
 * Checks that SSHHelper builds an X.509 certificate around a live SSH server's RSA host key, with
 * the given name as the subject's CN, and that it gives null where no SSH server listens.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.jupiter.api.Test;

/** Needs the sshd that scripts/test.sh starts on 127.0.0.1:2222 with its host key in SSHD_DIR. */
class SSHHelperTest
{
    static final Path HOST_KEY = Path.of("/tmp/valtarex-protocols-sshd/ssh_host_rsa_key.pub");

    @Test
    void certificateHoldsTheServersHostKey() throws Exception
    {
        // The OpenSSH public key line, trimmed of its newline, parsed to an RSA key without a
        // session.
        RSAPublicKey hostKey = (RSAPublicKey) PublicKeyEntry.parsePublicKeyEntry(Files.readString(HOST_KEY).trim())
                .resolvePublicKey(null, null, null);

        X509Certificate cert = SSHHelper.getSshServerPubKeyCertificate("ssh.example", "127.0.0.1", 2222);

        assertNotNull(cert);
        RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
        // The keys are compared by modulus and exponent, which works whatever provider made each
        // key object.
        assertEquals(hostKey.getModulus(), key.getModulus());
        assertEquals(hostKey.getPublicExponent(), key.getPublicExponent());
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        assertEquals("ssh.example", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
    }

    @Test
    void noSshServerGivesNull() throws Exception
    {
        int port;
        // Binding port 0 and then closing the socket gives a port that nothing is expected to
        // listen on.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        assertNull(SSHHelper.getSshServerPubKeyCertificate("ssh.example", "127.0.0.1", port));
    }
}
