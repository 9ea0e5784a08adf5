package com.gallerex.android.utils.collections;

/**
 * A simple implementation of a pool of objects.  When an object is no longer needed, it is returned
 * to the pool so that it might be retrieved again later.  When no objects are in the pool, the
 * pool will request a new object from the factory.
 */
public class ObjectPool<T>
{
    /** The number of objects currently managed by this pool. */
    private int mObjectsCreated = 0;
    
    /** The maximum number of objects that this pool manages. */
    private int mMaxObjects = 0;
    
    /** The current pool of cached objects. */
    private ArrayQueue<T> mPool;
    
    /** An interface for creating objects. */
    private ObjectFactory<T> mFactory;
    
	private static final String TAG = "ObjectPool";
    
    public interface ObjectFactory<T> {
        /**
         * Creates a new object.
         * @return an object.
         */
        public T createObject();
    }

    /**
     * maxObjects limits both how many objects are created and how many the pool can hold.
     * Releasing more objects than were acquired, or the same object twice, fills the queue and
     * then throws.
     */
    public ObjectPool(int maxObjects, ObjectFactory<T> factory) {
        mPool = new ArrayQueue<T>(maxObjects);
        mFactory = factory;
        mMaxObjects = maxObjects;
    }
    
    /**
     * In this implementation, all objects have an equal priority and have the same implementation.
     * If an object is present in the pool then it is returned, otherwise a new object is created.
     * @return a new or recycled object from the pool.
     */
    public synchronized T acquireObject() {
    	T object = null;

    	if (mPool.isEmpty()) {
    		// mObjectsCreated never decreases. With max 2 and both objects out and unreleased, a
    		// third acquire throws instead of creating one.
    		if (mObjectsCreated >= mMaxObjects) {
    			throw new IllegalStateException("ObjectPool allocated more objects than its max limit");
    		}

    		object = mFactory.createObject();
    		mObjectsCreated++;
    	} else {
    		object = mPool.dequeue();
    	}

    	return object;
    }
    
    /**
     * Returns an object into the pool.
     * @param object the object to return to the pool.
     */
    public synchronized void releaseObject(T object) {
    	// Objects are not checked for origin or duplication; any object is accepted while there is
    	// room.
    	try {
    		// try to enqueue the object
    		mPool.enqueue(object);
    	} catch (IllegalStateException e) {
    		// Rethrown with a pool-specific message; the queue's exception is kept as the cause.
    		throw new IllegalStateException("ObjectPool has too many objects.", e);
    	}
    }
};
