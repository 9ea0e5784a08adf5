package com.gallerex.android.utils.concurrent;

import com.gallerex.android.utils.Logger;

import java.util.Collection;

/**
 * In some cases we have a need for a task that runs until all jobs in its queue are processed. In other cases the
 * processing of items occurs repeatedly, as with {@link ScheduledThreadPoolExecutor}, for example.
 */
public abstract class ConsumerQueue<T> {
    
    private static final String TAG = "ConsumerQueue";

    private boolean mStartExponentialBackoffOnFailure = false;

    private ExponentialBackOffPausableExecutor mExecutor;

    /**
     * On by default. A task that keeps failing is resubmitted after each failure for as long as it
     * fails.
     */
    private boolean mAutoRetryOnFailure = true;

    /**
     * Wraps one item so the same instance can be resubmitted on failure.
     */
    private class ConsumerQueueTask implements Runnable {

        private T mItem;
        /**
         * @param item the item to be processed
         * @throws IllegalArgumentException in case the item is null.
         */
        public ConsumerQueueTask(T item) {
            // A null item is rejected at enqueue time, before anything reaches the executor.
            if (item == null) {
                throw new IllegalArgumentException("null task or item");
            }

            mItem = item;

        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                // An exception from processItem counts as a failure, the same as returning false.
                ok = processItem(mItem);
            } catch (Throwable t) {
                Logger.e(getClass().getName(), t);
            }

            if (ok) {
                try {
                    onItemProcessedSuccessfully(mItem);
                } catch (Throwable t) {
                    Logger.e(getClass().getName(), t);
                }
                // A success ends any backoff, so the next item runs without delay.
                if (mStartExponentialBackoffOnFailure) {
                    mExecutor.clearExpotentialBackoff();
                }
            } else {
                try {
                    onItemProcessFailed(mItem);
                } catch (Throwable t) {
                    Logger.e(getClass().getName(), t);
                }
                if (mStartExponentialBackoffOnFailure) {
                    // Only starts backoff from zero. Later failures leave the growing delay alone
                    // instead of resetting it to 1 second.
                    mExecutor.startExpotentialBackoff();
                }

                // The same task goes to the tail of the executor queue, so items queued after it
                // run before the retry.
                if (mAutoRetryOnFailure) {
                    // automatically execute this task again. It shall be in
                    // back off delay if exponentialBackOff is set
                    mExecutor.execute(this);
                }
            }
        }

    }

    /**
     * Creates a consumer queue instance.
     * @param poolSize - amount of threads running in this thread pool
     */
    public ConsumerQueue(int poolSize) {
        mExecutor = new ExponentialBackOffPausableExecutor(poolSize);
    }

    /**
     * Enqueues item.
     * @param item - an item to be processed
     * 
     * @see #processItem(Object)
     */
    public void enqueue(T item) {
        // A new single item resets backoff so earlier failures do not delay it. The collection
        // overload leaves backoff as it is.
        mExecutor.clearExpotentialBackoff();
        mExecutor.execute(new ConsumerQueueTask(item));
    }

    /**
     * Enqueues all items into the queue.
     * @param items - an item collection.
     * @throws NullPointerException in case items parameter is null
     * @throws IllegalArgumentException in case one of its' items is null
     */
    public void enqueue(Collection<T> items) {

        // Items before a null one are already submitted when the exception is thrown.
        for (T item : items) {
            mExecutor.execute(new ConsumerQueueTask(item));
        }
    }

    /**
     * Sets the value of automatic retry on failure flag.
     * @param value true to enable auto retry (default)
     */
    public void setAutoRetryOnFailure(boolean value) {
        mAutoRetryOnFailure = value;
    }

    /**
     * Pauses the queue execution. This allows to resume it later using {@link #resume()}.
     */
    public void pause() {
        mExecutor.pause();
    }

    /**
     * Resumes the resume execution previously paused by {@link #pause()}.
     */
    public void resume() {
        mExecutor.resume();
    }

    /**
     * Is this queue currently paused.
     *
     * @return true if this queue is paused, otherwise false.
     */
    public boolean isPaused() {
        return mExecutor.isPaused();
    }

    /**
     * Enables exponential backoff of the {@link ExponentialBackOffPausableExecutor} when processing an item fails.
     * @param expotentialBackoffOnFailureEnabled - true to enable exponential backoff on failure.
     */
    public void setStartExponentialBackoffOnFailure(boolean expotentialBackoffOnFailureEnabled) {
        // Checks the new value, so any active backoff is cleared when backoff on failure is turned
        // off.
        if (expotentialBackoffOnFailureEnabled == false) {
            mExecutor.clearExpotentialBackoff();
        }

        // Has effect only for failures and successes that happen after this assignment.
        mStartExponentialBackoffOnFailure = expotentialBackoffOnFailureEnabled;
    }

    /**
     * Returns how many items are waiting in the queue.
     *
     * @return queue size, 0 if nothing in the queue (some items that are waiting may be already in processing).
     */
    public int getQueueSize() {
        // Counts only tasks not yet started. Running tasks are not included, and a retried item is
        // counted again once it is requeued.
        return mExecutor.getQueue().size();
    }

    /**
     * Called whenever the task is removed from the queue and is ready for processing.<br/>
     * This method should also perform all activities that are required to write the result of processing, if this is
     * required.
     *
     * @param item - item to be processed.
     * @return true if operation finished successfully, otherwise false (in this case this task will appear in the queue
     *         again if auto retry is enabled).
     * @throws Exception if any unexpected problem occurred. In this case the task will appear in the queue again if
     *         auto retry is enabled.
     */
    protected abstract boolean processItem(T item) throws Exception;

    protected abstract void onItemProcessedSuccessfully(T item);

    protected abstract void onItemProcessFailed(T item);
}
