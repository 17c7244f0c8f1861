/*
 * A syntax constraint that accepts a byte array whose length lies within an inclusive range.
 * Equality and the hash follow the two bounds, so equal ranges match in hashed collections.
 */
package com.valtarex.protocols.snmp;

/**
 * The length of an octet value must lie within low and high.
 */
public class ByteArrayLengthMibConstraint implements MibConstraint
{
    private int low;

    private int high;

    public ByteArrayLengthMibConstraint(int low, int high)
    {
        this.low = low;
        this.high = high;
    }

    public int getLow()
    {
        return low;
    }

    public int getHigh()
    {
        return high;
    }

    @Override
    public boolean isValid(Object o)
    {
        // Anything that is not a byte array fails, null included, so a String must be converted
        // before it is checked.
        if (!(o instanceof byte[]))
        {
            return false;
        }
        int length = ((byte[]) o).length;
        // Both bounds are inclusive: with 0 and 255, lengths 0 and 255 pass and 256 fails.
        return length >= low && length <= high;
    }

    @Override
    public int hashCode()
    {
        // Equal bounds give equal sums, which keeps the hash consistent with equals; ranges such
        // as 1..4 and 2..3 share a hash.
        return low + high;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ByteArrayLengthMibConstraint))
        {
            return false;
        }
        return ((ByteArrayLengthMibConstraint) o).low == low && ((ByteArrayLengthMibConstraint) o).high == high;
    }
}
