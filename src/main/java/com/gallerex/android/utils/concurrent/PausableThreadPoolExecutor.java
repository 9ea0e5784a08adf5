/*
 * Thread pool whose workers check a pause flag under a lock in beforeExecute, which runs on the
 * worker just before each task. pause sets the flag; resume clears it and wakes every waiting
 * worker through the condition. Tasks submitted while paused pile up in the unbounded queue and
 * run in order after resume.
 */
package com.gallerex.android.utils.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed-size pool on background-priority threads. While paused, workers wait before starting
 * their next task; tasks already running are not interrupted.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * volatile lets isPaused read the flag without taking the lock.
     */
    private volatile boolean mIsPaused;
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();

    public PausableThreadPoolExecutor() {
        this(1);
    }

    public PausableThreadPoolExecutor(int poolSize) {
        // Core and maximum sizes are equal and the queue has no bound, so the pool never grows
        // past poolSize and the zero keep-alive never ends a thread.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolThreadFactory());
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        mPauseLock.lock();
        try {
            // The flag is checked again after each wake-up because await can return spuriously or
            // after a new pause.
            while (mIsPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status so the task and the pool can see it; the task then
            // runs even though the wait was cut short.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public void pause() {
        mPauseLock.lock();
        try {
            mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            mIsPaused = false;
            // signalAll rather than signal, since every waiting worker must go on, not just one.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }
}
