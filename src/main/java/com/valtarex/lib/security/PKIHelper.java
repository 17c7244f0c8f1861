package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The key pair that signs the certificates made here, and the making of X.509 certificates with BouncyCastle. */
public class PKIHelper
{
    private static final long VALIDITY_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000;

    private static KeyPair keyPair;

    /** The one RSA key pair that signs; made on first use. */
    public static synchronized KeyPair getKeyPair() throws ExceptionRequestFailed
    {
        if (keyPair == null)
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
            catch (GeneralSecurityException e)
            {
                Trace.logError("PKIHelper", "cannot make the signing key pair: " + e.getMessage(), e);
                throw new ExceptionRequestFailed(e.getMessage());
            }
        }
        return keyPair;
    }

    /**
     * A certificate for the subject (an X.500 name) holding the public key of the key pair, signed with its
     * private key; issuer and subject are the same name.
     */
    public static X509Certificate generateCertificate(String subject, KeyPair keyPair) throws ExceptionRequestFailed
    {
        try
        {
            X500Name name = new X500Name(subject);
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 24L * 60 * 60 * 1000), new Date(now + VALIDITY_MILLIS), name, keyPair.getPublic());
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        catch (GeneralSecurityException | OperatorCreationException e)
        {
            Trace.logError("PKIHelper", "cannot make a certificate for " + subject + ": " + e.getMessage(), e);
            throw new ExceptionRequestFailed(e.getMessage());
        }
    }
}
