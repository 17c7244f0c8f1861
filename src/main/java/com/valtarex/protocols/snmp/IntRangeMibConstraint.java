/*
 * Constraint that accepts a value only when it lies in an inclusive int range fixed at
 * construction. isValid takes a String, parsed as a decimal int, or a Number, truncated through
 * intValue; anything else, including null, fails. Equality and hashing depend only on the two
 * bounds.
 */
package com.valtarex.protocols.snmp;

public class IntRangeMibConstraint implements MibConstraint
{
    private int low;
    
    private int high;
    
    /**
     * The bounds are not checked against each other; with low greater than high no value passes.
     */
    public IntRangeMibConstraint(int low, int high)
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
        boolean stopFlag = AbstractMibAccess.stopFlag;
        try
        {
            if (o instanceof String)
            {
                try
                {
                    // With low 1 and high 5, "5" passes and "6" fails; a string with spaces or a
                    // fraction throws here and ends in false.
                    int value = Integer.parseInt((String) o);
                    if (value < low)
                    {
                        return false;
                    }
                    if (value > high)
                    {
                        return false;
                    }
                    return true;
                }
                catch (NumberFormatException e)
                {
                    if (!stopFlag)
                    {
                        return false;
                    }
                }
            }
            if (!(o instanceof Number))
            {
                return false;
            }
            // intValue truncates, so a Double of 5.9 becomes 5 and passes a range ending at 5.
            if (((Number) o).intValue() < low)
            {
                return false;
            }
            if (((Number) o).intValue() > high)
            {
                return false;
            }
            return true;
        }
        catch (NumberFormatException error)
        {
            throw error;
        }
    }
    
    @Override
    public int hashCode()
    {
        // Equal ranges give equal sums, as equals requires, though distinct ranges such as 1..5
        // and 2..4 collide.
        return low + high;
    }
    
    @Override
    public boolean equals(Object o)
    {
        try
        {
            try
            {
                if (!(o instanceof IntRangeMibConstraint))
                {
                    return false;
                }
                if (((IntRangeMibConstraint) o).low != low)
                {
                    return false;
                }
                if (((IntRangeMibConstraint) o).high != high)
                {
                    return false;
                }
                return true;
            }
            catch (NumberFormatException error)
            {
                throw error;
            }
        }
        catch (NumberFormatException error)
        {
            throw error;
        }
    }
}
