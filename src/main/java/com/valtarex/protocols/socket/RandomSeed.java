package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Seed bytes from two sources: one that may block until it has gathered enough, and one that never blocks. */
public class RandomSeed
{
    private final String blockingSource;
    private final String nonBlockingSource;

    public RandomSeed(String blockingSource, String nonBlockingSource)
    {
        this.blockingSource = blockingSource;
        this.nonBlockingSource = nonBlockingSource;
    }

    public byte[] getBytesBlocking(int count)
    {
        return getBytesBlocking(count, false);
    }

    /** Reads count bytes from the blocking source, waiting for them; with progress, logs each read. */
    public byte[] getBytesBlocking(int count, boolean progress)
    {
        byte[] bytes = new byte[count];
        try (InputStream in = new FileInputStream(blockingSource))
        {
            int read = 0;
            while (read < count)
            {
                int n = in.read(bytes, read, count - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
                if (progress)
                {
                    Trace.logFine("RandomSeed", read + " of " + count + " seed bytes read");
                }
            }
        }
        catch (IOException e)
        {
            Trace.logError("RandomSeed", "cannot read " + blockingSource + ": " + e.getMessage(), e);
        }
        return bytes;
    }

    /** The number of bits that the blocking source can give now without waiting. */
    public int getAvailableBits()
    {
        try (InputStream in = new FileInputStream(blockingSource))
        {
            return in.available() * 8;
        }
        catch (IOException e)
        {
            Trace.logError("RandomSeed", "cannot read " + blockingSource + ": " + e.getMessage(), e);
            return 0;
        }
    }

    /** Reads count bytes from the source that never blocks. */
    public byte[] getBytes(int count)
    {
        byte[] bytes = new byte[count];
        try (InputStream in = new FileInputStream(nonBlockingSource))
        {
            int read = 0;
            int n;
            while (read < count && (n = in.read(bytes, read, count - read)) >= 0)
            {
                read += n;
            }
        }
        catch (IOException e)
        {
            Trace.logError("RandomSeed", "cannot read " + nonBlockingSource + ": " + e.getMessage(), e);
        }
        return bytes;
    }
}
