/*
 * A checked exception with no state beyond an optional message, so callers must declare or catch
 * it.
 */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed()
    {
        super();
    }

    public ExceptionRequestFailed(String message)
    {
        super(message);
    }
}
