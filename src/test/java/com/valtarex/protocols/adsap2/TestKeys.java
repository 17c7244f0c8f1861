/*
 * Creates an RSA key pair with a self-signed certificate for a name by running the JDK's keytool
 * into a temporary PKCS12 file. It then loads that entry and caches it, so each later call for the
 * same name returns the same key and certificate. Because get is synchronized, two concurrent
 * first calls cannot generate two different entries. key, cert and chain unpack the cached entry,
 * and chain wraps the certificate in a one-element array.
 */
package com.valtarex.protocols.adsap2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/** RSA keys with self-signed certificates, made once per name with the JDK's keytool. */
final class TestKeys
{
    private static final Map<String, KeyStore.PrivateKeyEntry> made = new HashMap<>();

    static synchronized KeyStore.PrivateKeyEntry get(String name) throws Exception
    {
        KeyStore.PrivateKeyEntry entry = made.get(name);
        if (entry == null)
        {
            File file = File.createTempFile("adsap2-" + name, ".p12");
            // createTempFile leaves an empty file at the path, and it is deleted so that keytool
            // creates a new keystore there instead of opening an empty file.
            file.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", name,
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2")
                    .inheritIO().start();
            // A non-zero exit means no keystore was written, so the entry is not cached.
            if (p.waitFor() != 0)
            {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file))
            {
                store.load(in, "secret".toCharArray());
            }
            file.delete();
            entry = (KeyStore.PrivateKeyEntry)store.getEntry(name,
                    new KeyStore.PasswordProtection("secret".toCharArray()));
            made.put(name, entry);
        }
        return entry;
    }

    static PrivateKey key(String name) throws Exception
    {
        return get(name).getPrivateKey();
    }

    static X509Certificate cert(String name) throws Exception
    {
        return (X509Certificate)get(name).getCertificate();
    }

    static X509Certificate[] chain(String name) throws Exception
    {
        return new X509Certificate[] {cert(name)};
    }
}
