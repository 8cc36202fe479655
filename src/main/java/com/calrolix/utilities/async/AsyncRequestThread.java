package com.calrolix.utilities.async;

import java.util.ArrayDeque;

/**
 * Single shared thread in which asynchronous requests are run.
 */
public final class AsyncRequestThread extends Thread
{
    /**
     * Created by the first acquire() and shared by every later caller; refCount counts acquire()
     * calls on it.
     */
    private static AsyncRequestThread instance;
    private int refCount;
    private final Object lock = new Object();
    private final ArrayDeque<RequestTask> tasks = new ArrayDeque<RequestTask>();
    private volatile boolean running = false;
    
    // Private constructor so that only this class can create instances of it.
    private AsyncRequestThread()
    {
        super("AsyncRequest");
    }
    
    /**
     * Start running the thread and increment the reference count.
     * @return instance of this thread
     */
    public static synchronized AsyncRequestThread acquire()
    {
        // Create a new thread when first called.
        if (instance == null)
        {
            instance = new AsyncRequestThread();
            instance.start();
        }
        instance.refCount++;
        return instance;
    }
    
    /**
     * Queues a task for the thread to run and wakes it.
     */
    public final void post(RequestTask task)
    {
        synchronized (lock)
        {
            tasks.add(task);
            lock.notify();
        }
    }
    
    /**
     * Waits for a posted task, then runs it.
     */
    public final void run()
    {
        RequestTask task = null;
        while (true)
        {
            try
            {
                // Wait until a task is posted.
                synchronized (lock)
                {
                    // wait() must be called while holding lock's monitor, or it throws
                    // IllegalMonitorStateException.
                    while (tasks.isEmpty())
                        lock.wait();
                    task = tasks.poll();
                }

                // Run the task
                task.executeRequest();

                // Take the lock once more before waiting again
                synchronized (lock)
                {
                    
                }
            }
            catch (Exception e)
            {
                // Any exception from a task is printed and the loop goes on, so one failing task
                // does not end the thread.
                e.printStackTrace();
            }
        }
    }
}
