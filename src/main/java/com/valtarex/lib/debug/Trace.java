/*
 * Holds one static output stream shared by all threads, and nothing is written until startLogging
 * sets it. Every level's method goes through write, which prints a timestamped line with the
 * level, thread name and tag, followed by any stack trace. FINE lines also need the system
 * property valtarex.trace.fine to be true.
 */
package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log lines once logging has been started. */
public class Trace
{
    private static PrintStream out = null;
    /**
     * This is read once, when the class is initialized, so setting the property later has no
     * effect.
     */
    private static boolean fine = Boolean.getBoolean("valtarex.trace.fine");

    /** Starts logging to the named file (appending), or to standard error when the name is null. */
    public static synchronized void startLogging(String fileName)
    {
        try
        {
            // Autoflush is on, so each line reaches the file at once.
            out = fileName == null ? System.err : new PrintStream(new FileOutputStream(fileName, true), true);
        }
        catch (IOException e)
        {
            // Standard error is set before the failure is logged, so that message is written even
            // though the file did not open.
            out = System.err;
            logError("Trace", "cannot open " + fileName, e);
        }
    }

    public static synchronized boolean isTraceEnabled()
    {
        return out != null;
    }

    public static void logFine(String tag, String message)
    {
        if (fine)
        {
            write("FINE", tag, message, null);
        }
    }

    public static void logInfo(String tag, String message)
    {
        write("INFO", tag, message, null);
    }

    public static void logError(String tag, String message)
    {
        write("ERROR", tag, message, null);
    }

    public static void logError(String tag, String message, Throwable t)
    {
        write("ERROR", tag, message, t);
    }

    /**
     * Synchronized so that a line and its stack trace from one thread are not interleaved with
     * another thread's output.
     */
    private static synchronized void write(String level, String tag, String message, Throwable t)
    {
        if (out == null)
        {
            return;
        }
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level
                    + " [" + Thread.currentThread().getName() + "] " + tag + ": " + message);
        if (t != null)
        {
            t.printStackTrace(out);
        }
    }
}
