/*
 * A syntax constraint that accepts one integer value, given either as a number or as decimal text.
 * Equality and the hash follow that value.
 */
package com.valtarex.protocols.snmp;

/**
 * An integer that must have exactly one value.
 */
public class IntMibConstraint implements MibConstraint
{
    private int value;

    public IntMibConstraint(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public boolean isValid(Object o)
    {
        if (o instanceof String)
        {
            try
            {
                // Text is parsed as a signed decimal int, and anything unparsable fails, such as
                // "abc" or a number beyond the int range.
                return Integer.parseInt((String) o) == value;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        if (!(o instanceof Number))
        {
            return false;
        }
        // Numbers are compared through intValue, so a Long or an Integer of 7 matches a value of
        // 7; null fails at the check above.
        return ((Number) o).intValue() == value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof IntMibConstraint) && ((IntMibConstraint) o).value == value;
    }
}
