package com.valtarex.lib.debug;

import java.awt.EventQueue;

public class Assert
{
    /** Logs an error when a blocking call is made from the AWT event dispatch thread. */
    public static void isNotEventDispatchThread()
    {
        if (EventQueue.isDispatchThread())
        {
            Trace.logError("Assert", "blocking call on the event dispatch thread",
                           new IllegalStateException());
        }
    }
}
