// Stand-in for com.mindbright.util.SecureRandomAndPad of the MindTerm SSH library, which no registry serves: the
// random source of an SSH2Transport. sshd-core draws the packet padding from the same generator, so the pad
// seed is mixed into it as well.
package com.mindbright.util;

import java.security.SecureRandom;

public class SecureRandomAndPad
{
    private final SecureRandom random;

    public SecureRandomAndPad(SecureRandom random)
    {
        this.random = random;
    }

    public void setSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    public void setPadSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    public void nextBytes(byte[] bytes)
    {
        random.nextBytes(bytes);
    }

    public int nextInt(int bound)
    {
        return random.nextInt(bound);
    }
}
