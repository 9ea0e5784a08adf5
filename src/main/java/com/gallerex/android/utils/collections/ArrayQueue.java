package com.gallerex.android.utils.collections;

/**
 * A simple implementation of an array-based queue.
 */
public class ArrayQueue<T>
{
    /**
     * Circular buffer. Head is the next slot to write and tail the next slot to read, and both
     * wrap to 0. Head equals tail both when empty and when full, so mNumItems tells the two apart.
     */
    private T[] mQueue = null;
    private int mQueueSize;
    
    private int mQueueHead = 0;
    private int mQueueTail = 0;
    
    private int mNumItems = 0;
    
    /**
     * Instantiates a new queue with the specified size.
     * @param queueSize the size of the queue.
     */
    @SuppressWarnings("unchecked")
    public ArrayQueue(int queueSize) {
    	// Capacity is fixed; the array never grows.
    	mQueue = (T[]) new Object[queueSize];
    	mQueueSize = queueSize;
    }
    
    /**
     * Returns true if the queue has no items.
     */
    public synchronized boolean isEmpty() {
    	return mNumItems == 0;
    }
    
    /**
     * Adds a new item to the end of the queue.
     * @param object the object to add.
     */
    public synchronized void enqueue(T object) {
    	// A full queue throws rather than overwriting the oldest item.
    	if (mNumItems == mQueueSize) {
    		throw new IllegalStateException("Queue is full");
    	}

    	mQueue[mQueueHead] = object;
    	
    	mNumItems++;
    	
    	mQueueHead++;
    	if (mQueueHead >= mQueueSize) {
    		mQueueHead = 0;
    	}
    }
    
    /**
     * @return the number of items in the queue.
     */
    public int count() {
    	return mNumItems;
    }
    
    /**
     * Removes the first item from the queue, and returns it.
     * @return an object from the queue.
     */
    public synchronized T dequeue() {
    	if (mNumItems == 0) {
    		throw new IllegalStateException("Queue is empty");
    	}

    	T object = mQueue[mQueueTail];
    	// Clears the slot so the queue holds no reference to a dequeued item.
    	mQueue[mQueueTail] = null;
    	
    	mNumItems--;
    	
    	mQueueTail++;
    	if (mQueueTail >= mQueueSize) {
    		mQueueTail = 0;
    	}
    	
    	return object;
    }
}
