package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Multi-threaded task engine.
 * 
 */
public final class MTEngine implements TaskEngine
{
    /**
     * Leaves two processors free but never drops below 1: 8 cores give 6, and 2 cores give 1.
     */
    private static int defaultThreadCount = Math.max( 1, Runtime.getRuntime().availableProcessors() - 2 );
    
    private BlockingQueue<MTTaskWrapper> taskQueue = new LinkedBlockingQueue<MTTaskWrapper>();
    private MTTaskThread[] threads;
    
    public static int getParallelThreadCount()
    {
        return defaultThreadCount;
    }
    
    public MTEngine( String name, int threadCount )
    {
        // A non-positive count selects the default, raised to at least 4, so small machines still
        // get 4 workers.
        if ( threadCount <= 0 )
        {
            threadCount = getParallelThreadCount();
            
            if ( threadCount < 4 )
                threadCount = 4;
        }
        
        Message.print( "MTEngine", "Creating MT task engine '" + name + "' (" + threadCount + " threads)" );

        // Read the maximum number of threads to use (set to 0 or NEGATIVE in order to disable)
        int maxThreadCount = Integer.parseInt( Settings.get( "task.engine.max.thread.count", "0" ) );
        
        // The setting caps both explicit and default counts; e.g. 8 threads with a cap of 2 gives
        // 2.
        if ( maxThreadCount > 0 && threadCount > maxThreadCount )
        {
            Message.print( "MTEngine", "Limiting task engine to " + maxThreadCount + " tasks instead of " + threadCount );
            threadCount = maxThreadCount;
        }
        
        // All workers share the one queue, and each thread starts as soon as it is created, so
        // tasks can run from construction on.
        threads = new MTTaskThread[threadCount];
        
        for ( int i = 0 ; i < threadCount ; ++i )
            threads[i] = new MTTaskThread( name + ".Thr" + (i + 1), taskQueue );
        
        for ( int i = 0 ; i < threadCount ; ++i )
        {
            Thread t = new Thread( threads[i], "TaskThread:" + name + "." + (i + 1) );
            
            t.start();
        }
    }
    
    public MTEngine( String name )
    {
        this( name, 0 );
    }
    
    /**
     * @see com.torvibex.tool.task.TaskEngine#run( java.util.List )
     */
    public final void run( List<Task> tasks ) throws Exception
    {
        // The latch starts at the task count and the caller blocks until it reaches zero. An empty
        // list returns at once.
        int taskcount = tasks.size();

        if ( taskcount <= 0 )
            return;
        
        // Create the counter which will allow the manager to wait for completion of the tasks 
        CountDownLatch countDown = new CountDownLatch( taskcount );

        for ( int i = 0 ; i < taskcount ; ++i )
            taskQueue.add( new MTTaskWrapper( tasks.get( i ), countDown ) );

        // Wait for all threads to finish
        countDown.await();
    }

    /**
     * @see com.torvibex.tool.task.TaskEngine#run( com.torvibex.tool.task.Task )
     */
    public final void run( Task task ) throws Exception
    {
        // Create the counter which will allow the manager to wait for completion of the tasks 
        CountDownLatch countDown = new CountDownLatch( 1 );

        // Blocks until the single task's latch is counted down.
        taskQueue.add( new MTTaskWrapper( task, countDown ) );

        // Wait for all threads to finish
        countDown.await();
    }
    
    /**
     * @see com.torvibex.tool.task.TaskEngine#runBackground( java.util.List )
     */
    public final CountDownLatch runBackground( List<Task> tasks ) throws Exception
    {
        // An empty list yields a latch already at zero, so awaiting it returns immediately.
        int taskcount = tasks.size();

        // Create the counter which will allow the manager to wait for completion of the tasks 
        CountDownLatch countDown = new CountDownLatch( taskcount );

        for ( int i = 0 ; i < taskcount ; ++i )
            taskQueue.add( new MTTaskWrapper( tasks.get( i ), countDown ) );

        // Return the counter in order to allow the caller wait for completion of the tasks
        return countDown;
    }

    /**
     * @see com.torvibex.tool.task.TaskEngine#runBackground( com.torvibex.tool.task.Task )
     */
    public final CountDownLatch runBackground( Task task ) throws Exception
    {
        // Create the counter which will allow the manager to wait for completion of the tasks 
        CountDownLatch countDown = new CountDownLatch( 1 );

        taskQueue.add( new MTTaskWrapper( task, countDown ) );

        // Return the counter in order to allow the caller wait for completion of the tasks
        return countDown;
    }

    /**
     * @see com.torvibex.tool.task.TaskEngine#hasPendingTasks()
     */
    public final boolean hasPendingTasks()
    {
        // Reflects only what is still in the queue. Tasks already taken by a thread are not
        // counted, so false does not mean all work has finished.
        if ( taskQueue.size() > 0 )
            return true;
        
        return false;
    }

    /**
     * @see com.torvibex.tool.task.TaskEngine#close()
     */
    public final void close()
    {
        // Send poison pills to all threads
        for ( int i = 0 ; i < threads.length ; ++i )
            taskQueue.add( new MTTaskWrapper( new EndTask(), null ) );
    }
}
