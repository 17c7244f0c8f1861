/*
 * A checked exception with no state beyond an optional message, so callers must declare or catch
 * it.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNotSupported extends Exception
{
    public ExceptionNotSupported()
    {
        super();
    }

    public ExceptionNotSupported(String message)
    {
        super(message);
    }
}
