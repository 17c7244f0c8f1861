package com.valtarex.lib.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An RSA public key read from its X.509 (SubjectPublicKeyInfo) encoding. */
public class RSAEncodedPublicKeySpec
{
    private final byte[] encoded;

    public RSAEncodedPublicKeySpec(byte[] encoded)
    {
        this.encoded = encoded;
    }

    /** Gives the modulus and public exponent of the encoded key; fails where the encoding holds no RSA key. */
    public KeySpec getKeySpec() throws InvalidKeySpecException
    {
        try
        {
            RSAPublicKey key = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            return new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
        }
        catch (InvalidKeySpecException e)
        {
            throw e;
        }
        catch (GeneralSecurityException e)
        {
            throw new InvalidKeySpecException(e);
        }
    }
}
