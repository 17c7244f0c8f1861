package com.valtarex.lib.util;

/** A thread that calls performTask() in a loop, sleeping between passes, until it is stopped. */
public abstract class ThreadContinuous extends Thread
{
    private final long sleepTime;
    private volatile boolean stopRequested = false;

    protected ThreadContinuous(long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    protected abstract void performTask();

    /** Called once, on this thread, after the loop has ended. */
    protected void cleanup()
    {
    }

    public void run()
    {
        try
        {
            while (!stopRequested)
            {
                performTask();
                if (sleepTime > 0 && !stopRequested)
                {
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        // woken by stopThread
                    }
                }
            }
        }
        finally
        {
            cleanup();
        }
    }

    public void stopThread()
    {
        stopRequested = true;
        if (Thread.currentThread() != this)
        {
            interrupt();
        }
    }

    public void stopThreadAndWait(long millis)
    {
        stopThread();
        try
        {
            join(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
