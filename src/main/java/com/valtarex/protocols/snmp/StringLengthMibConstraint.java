/*
 * A MibConstraint on text length; equals and hashCode go by the two bounds, so
 * MibNode.addConstraint keeps only one constraint with the same bounds.
 */
package com.valtarex.protocols.snmp;

/**
 * The length of a text value must lie within low and high.
 */
public class StringLengthMibConstraint implements MibConstraint
{
    private int low;

    private int high;

    public StringLengthMibConstraint(int low, int high)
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
        // Anything that is not a String, null included, fails; the bounds are inclusive, so with
        // low 1 and high 4 the lengths 1 to 4 pass and 0 or 5 fail.
        if (!(o instanceof String))
        {
            return false;
        }
        int length = ((String) o).length();
        return length >= low && length <= high;
    }

    @Override
    public int hashCode()
    {
        // Equal constraints have equal sums, as equals needs; different bounds with the same sum,
        // such as 0 to 4 and 1 to 3, just share a hash bucket.
        return low + high;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof StringLengthMibConstraint))
        {
            return false;
        }
        return ((StringLengthMibConstraint) o).low == low && ((StringLengthMibConstraint) o).high == high;
    }
}
