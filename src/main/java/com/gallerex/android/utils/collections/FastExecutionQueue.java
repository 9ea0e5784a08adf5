package com.gallerex.android.utils.collections;

import com.gallerex.android.utils.Logger;

import java.util.Arrays;

/**
 * Executes a queue of runnables on a single thread. Since the runnables all execute on the same
 * thread, there is no need for them to be synchronized.
 * This class is thread-safe.
 */
public class FastExecutionQueue
{
    /* mQueue contains the runnable objects.
     * mExecutionThread executes runnables in the queue.
     */
    private BlockingArrayQueue mQueue = null;
    private ExecutionThread mExecutionThread = null;
    
    private String mQueueName; 
    
    /**
     * Called to construct a new queue with the specified queue name and queue size.
     * @param queueSize The number of slots in the queue.
     * @param queueName The thread queue name.
     */
    public FastExecutionQueue(int queueSize, String queueName) {
        mQueue = new BlockingArrayQueue(queueSize);
        mQueueName = queueName;
    }
    
    /**
     * Starts the queue. Calling this method causes a new thread to be created. This method must be
     * called once before enqueue.
     */
    public synchronized void start() {
    	if (mExecutionThread != null) {
    		throw new IllegalStateException("Execution thread cannot be started more than once");
    	}

    	mExecutionThread = new ExecutionThread(mQueue, mQueueName);
    	mExecutionThread.start();
    }
    
    /**
     * @return true if the queue has already been started.
     */
    public synchronized boolean hasStarted() {
    	return mExecutionThread != null;
    }
    
    /**
     * Adds a new runnable to the end of the queue. Enqueue can only be called after start.
     * @param task The task to enqueue.
     */
    public synchronized void enqueue(Runnable task) {
    	// Throws IllegalStateException when all queueSize slots are taken. Tasks enqueued before
    	// start stay queued until the thread runs them.
    	mQueue.enqueue(task);
    }
    
    /**
     * Clears all the remaining tasks in the queue, without stopping the queue.
     */
    public synchronized void clear() { 
    	mQueue.clear();
    }
    
    /**
     * After the queue is stopped it can't be started again. The thread finishes the task it is
     * currently executing. The queue will not do anything else afterwards.
     */
    public synchronized void stop() {
    	if (mExecutionThread != null) {
    		mExecutionThread.terminateAndWait();
    		mExecutionThread = null;
    	}
    }

    /**
     * Used internally to execute enqueued runnables on a non-main thread.
     */
    private class ExecutionThread extends Thread {
    	private static final String TAG = "FastExecutionQueue.executionThead";
    	
    	private boolean mIsRunning = true;
    	private BlockingArrayQueue mQueue = null;
    	
    	public ExecutionThread(BlockingArrayQueue queue, String threadName) {
    		super(threadName);
    		mQueue = queue;
    	}
    	
    	public void run() {
    		// The flag is checked only between tasks, so a running task always finishes. After
    		// termination, tasks still queued are never run.
    		while (mIsRunning) {
    			try {
    				Runnable task = mQueue.dequeue();
    				// Null is the wake-up marker enqueued by terminateAndWait and is skipped.
    				if (task != null) {
    					try {
    						task.run();
    					} catch (Throwable e) {
    						Logger.e(TAG, e);
    					}
    				}
    			} catch (InterruptedException e) {
    				// nothing to do...
    			}
    		}
    	}
    	
    	/**
    	 * Does not join the thread, which may still be running its current task when this returns.
    	 * If the queue is full, the null enqueue throws after the flag is already cleared.
    	 */
    	public void terminateAndWait() {
    		mIsRunning = false;

    		// Enqueue a NULL item in order to notify the queue that it has something to do,
    		// and  that the thread should check the terminate flag
    		FastExecutionQueue.this.enqueue(null); 
    	}
    }
    
    /**
     * A very simple implementation of a blocking array-based queue.
     */
    private class BlockingArrayQueue
    {
		private Runnable[] mQueue = null;
        private int mQueueSize;
        
        private int mQueueHead = 0;
        private int mQueueTail = 0;
        
        private int mNumItems = 0;
        
        /**
         * Creates a new blocking queue.
         * @param queueSize the size of the queue.
         */
        public BlockingArrayQueue(int queueSize) {
        	mQueue = new Runnable[queueSize];
        	mQueueSize = queueSize;
        }
        
        /**
         * Adds a new item to the end of the queue.
         * @param object the object to add.
         */
        public synchronized void enqueue(Runnable object) {
        	if (mNumItems == mQueueSize) {
        		throw new IllegalStateException("Queue is full");
        	}

        	// Only wake up the execution thread if
        	// there was nothing to execute when we were invoked
        	if (mNumItems == 0) {
        		// Notifying before the item is stored works, because the woken thread cannot
        		// return from wait() until this method releases the lock.
        		this.notifyAll();
        	}
        	
        	mQueue[mQueueHead] = object;
        	
        	mNumItems++;
        	
        	mQueueHead++;
        	if (mQueueHead >= mQueueSize) {
        		mQueueHead = 0;
        	}
        }
        
        /**
         * Removes the first item from the queue, and returns it.
         * @return an object from the queue.
         */
        public synchronized Runnable dequeue() throws InterruptedException {
        	try {
        		while (mNumItems == 0) {
        			// Loops rather than waiting once, because clear() also notifies and leaves the
        			// queue empty.
        			this.wait();
        		}
        		
        		Runnable object = mQueue[mQueueTail];
        		mQueue[mQueueTail] = null; 

        		mNumItems--;

        		mQueueTail++;
        		if (mQueueTail >= mQueueSize) {
        			mQueueTail = 0;
        		}

        		return object;
        	} catch (InterruptedException e) {
        		// Notify all waiting threads that we were interrupted, 
        		// and then forward the exception
        		this.notifyAll(); 
        		throw e;
        	}
        }
        
        /**
         * Clears all the remaining tasks in the queue.
         */
        public synchronized void clear() {
    		// Wake up all waiting threads, 
    		// and then cleanup the rest
    		this.notifyAll();
    		
    		// Now reset all the variables
    		mQueueHead = 0;
    		// With mNumItems reset to 0, any woken dequeue goes back to waiting.
    		mQueueTail = 0;
    		mNumItems = 0; 

    		// Avoid referencing all the old Runnables to prevent memory leaks
    		Arrays.fill(mQueue, null);
        }     
    }
}
