/*
 * A checked exception with no state beyond an optional message, so callers must declare or catch
 * it.
 */
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument()
    {
        super();
    }

    public ExceptionInvalidArgument(String message)
    {
        super(message);
    }
}
