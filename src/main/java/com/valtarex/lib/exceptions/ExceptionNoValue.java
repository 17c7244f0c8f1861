/*
 * A checked exception that holds only an optional message; callers must declare or catch it.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNoValue extends Exception
{
    public ExceptionNoValue()
    {
        super();
    }

    public ExceptionNoValue(String message)
    {
        super(message);
    }
}
