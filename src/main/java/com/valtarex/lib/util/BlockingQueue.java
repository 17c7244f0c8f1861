package com.valtarex.lib.util;

import java.util.Vector;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

/** A first-in first-out queue whose remove waits for an element. Callers lock the queue itself to walk it. */
public class BlockingQueue
{
    private final Vector elements = new Vector();

    public synchronized void add(Object element)
    {
        elements.addElement(element);
        notifyAll();
    }

    /** Waits up to timeout milliseconds (0 waits for ever) for the first element and removes it. */
    public synchronized Object remove(long timeout) throws ExceptionInvalidArgument, ExceptionNoValue
    {
        if (timeout < 0)
        {
            throw new ExceptionInvalidArgument("negative timeout " + timeout);
        }
        long end = System.currentTimeMillis() + timeout;
        while (elements.isEmpty())
        {
            long left = end - System.currentTimeMillis();
            if (timeout != 0 && left <= 0)
            {
                throw new ExceptionNoValue();
            }
            try
            {
                wait(timeout == 0 ? 0 : left);
            }
            catch (InterruptedException e)
            {
                throw new ExceptionNoValue();
            }
        }
        Object first = elements.elementAt(0);
        elements.removeElementAt(0);
        return first;
    }

    public synchronized int size()
    {
        return elements.size();
    }

    public synchronized Object elementAt(int index)
    {
        return elements.elementAt(index);
    }

    public synchronized boolean removeElement(Object element)
    {
        return elements.removeElement(element);
    }
}
