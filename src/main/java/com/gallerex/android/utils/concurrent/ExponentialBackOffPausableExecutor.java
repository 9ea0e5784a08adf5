package com.gallerex.android.utils.concurrent;

import com.gallerex.android.utils.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread pool executor that is able to pause and resume execution of runnable tasks as well as to do an "exponential
 * back off" between execution of each pair of runnables.
 */
@SuppressWarnings("serial")
public class ExponentialBackOffPausableExecutor extends PausableThreadPoolExecutor {

    /** Log tag. */
    private static final String TAG = "ExponentialBackOffPausableExecutor";
    
    /**
     * Logging is on, so every pause, resume and backoff change is logged.
     */
    private static boolean DEBUG = true;

    /**
     * Backoff delay in seconds. 0 means no delay before tasks.
     */
    private int mExponentialBackoffTime = 0;
    /**
     * Waits double until they reach this many seconds, then restart at 1.
     */
    private int mMaxExponentialBackoff = 3600; // 1 hour in seconds

    private ReentrantLock mBackoffLock;
    private Condition mBackoffCondition;

    /**
     * Constructs default thread executor.
     */
    public ExponentialBackOffPausableExecutor() {
        mBackoffLock = new ReentrantLock();
        mBackoffCondition = mBackoffLock.newCondition();
    }

    /**
     * Constructs thread executor with the given thread pool size.
     * @param poolSize - thread pool size.
     */
    public ExponentialBackOffPausableExecutor(int poolSize) {
        super(poolSize);
        mBackoffLock = new ReentrantLock();
        mBackoffCondition = mBackoffLock.newCondition();
    }

    @Override
    public void pause() {
        if(DEBUG) {
            Logger.d(TAG, "pause");
        }
        // Pausing and resuming both drop any backoff, so work resumes without a delay.
        clearExpotentialBackoff();
        super.pause();
    }

    @Override
    public void resume() {
        if(DEBUG) {
            Logger.d(TAG, "resume");
        }
        clearExpotentialBackoff();
        super.resume();
    }

    /**
     * Starts the exponential backoff.<br/>
     * On successive calls it does nothing.
     */
    public void startExpotentialBackoff() {
        // Starts at 1 second only when no backoff is active, so repeated failures keep the current
        // delay.
        if (mExponentialBackoffTime == 0) {
            setBackoffValue(1); // this is the first time we started
                                // expotential backoff
        }
    }

    /**
     * Clears the exponential back off.
     */
    public void clearExpotentialBackoff() {
        if (mExponentialBackoffTime != 0) {
            setBackoffValue(0);
        }
    }

    private void setBackoffValue(int value) {
        if(DEBUG) {
            Logger.w(TAG, "Setting backoff time to: " + value);
        }
        mBackoffLock.lock();
        try {
            mExponentialBackoffTime = value;
            // Wakes threads waiting in beforeExecute so a clear or restart ends their wait early.
            mBackoffCondition.signalAll(); // in case a thread is waiting, wake it up
        } finally {
            mBackoffLock.unlock();
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Read without the lock. A value changed just after this check only affects the next task.
        if (mExponentialBackoffTime != 0) {
            mBackoffLock.lock();
            try {
                if(DEBUG) {
                    Logger.d(TAG, "Going to wait for exponential backoff time of: " + mExponentialBackoffTime
                            + " seconds");
                }
                // Every worker thread waits once before its task. The wait ends early when
                // signalled.
                mBackoffCondition.await(mExponentialBackoffTime, TimeUnit.SECONDS);

                // Waits run 1, 2, 4 ... 2048 s. The next value, 4096, is over 3600, so the delay
                // restarts at 1. If cleared during the wait, 0 doubled stays 0 and backoff stays
                // off.
                mExponentialBackoffTime *= 2; // expodential back off
                                              // behaviour

                if (mExponentialBackoffTime >= mMaxExponentialBackoff) {
                    mExponentialBackoffTime = 1; // resetting back to
                                                 // beginning
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the worker. The task still runs.
                t.interrupt();
            } finally {
                mBackoffLock.unlock();
            }
        }
    }

}
