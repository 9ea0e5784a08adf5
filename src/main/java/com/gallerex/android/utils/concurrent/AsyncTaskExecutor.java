/*
 * Runs tasks on one shared cached thread pool and sends their pre- and post-execute hooks through
 * a static Handler, so those hooks run on the thread whose Looper was current when this class was
 * initialized. A task's run method first posts onPreExecute and blocks the worker on a latch until
 * that hook finishes. It then calls onExecute on the worker and posts onPostExecute followed by
 * onFinish. A volatile cancel flag is checked before each step. init must be called before any
 * task is executed.
 */
package com.gallerex.android.utils.concurrent;

import android.content.Context;
import android.os.Handler;

import com.gallerex.android.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mimics Android 'AsyncTask' but does not create a new Thread on every execution.
 */
public class AsyncTaskExecutor {
    
    private static AsyncTaskExecutor sInstance = null;
    private static Handler mHandler = new Handler();
    private ExecutorService mExecutor;

    public static abstract class InviAsyncTask<T> implements Runnable {

        private static final String TAG = "InviAsyncTask";

        private CountDownLatch mPreExecuteLatch;
        /**
         * Written by cancel and read by both the worker and the Handler thread; volatile makes
         * each write visible to both.
         */
        private volatile boolean mIsCancelled;

        public InviAsyncTask() {
            // A single count, released by the posted pre-execute runnable whether it ran the hook
            // or found the task cancelled, so a task cancelled while waiting still lets its worker
            // go on.
            mPreExecuteLatch = new CountDownLatch(1);
            mIsCancelled = false;
        }

        protected boolean isPreExecuteNeeded() {
            return true;
        }

        protected boolean isPostExecuteNeeded() {
            return true;
        }

        protected void onPreExecute() {
            // override
        }

        protected abstract T onExecute();

        protected void onPostExecute(T t) {
            // override
        }

        protected void onFinish() {
            // override
        }

        /**
         * Executes this task in background.
         */
        public void execute() {
            // Throws NullPointerException if init has not been called yet, because getInstance
            // then returns null.
            getInstance().execute(this);
        }

        /**
         * Cancels this task. Steps that haven't started yet are skipped.
         */
        public void cancel() {
            mIsCancelled = true;
        }

        /**
         * Is this task cancelled.
         */
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // A task cancelled before a worker picks it up does nothing at all, and onFinish is
            // not called.
            if (!mIsCancelled) {
                if (isPreExecuteNeeded()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsCancelled) {
                                mPreExecuteLatch.countDown();
                            } else {
                                try {
                                    onPreExecute();
                                } catch (Throwable t) {
                                    Logger.e(TAG, t);
                                }
                                mPreExecuteLatch.countDown();
                            }
                        }
                    });
                    try {
                        // Keeps onExecute from starting until onPreExecute has finished on the
                        // Handler thread; an interrupt ends the wait early.
                        mPreExecuteLatch.await();
                    } catch (InterruptedException e) {
                        // OK
                    }
                }
                // If the task was cancelled during pre-execute, onExecute is skipped and null is
                // passed on as the result.
                final T result = mIsCancelled ? null : onExecute();
                if (isPostExecuteNeeded()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onFinish still runs after cancellation, but only when
                            // isPostExecuteNeeded returns true, and its exceptions are not caught
                            // here.
                            if (!mIsCancelled) {
                                try {
                                    onPostExecute(result);
                                } catch (Throwable t) {
                                    Logger.e(TAG, t);
                                }
                            }
                            onFinish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Similar to {@link InviAsyncTask} but does not perform anything on UI
     * thread.
     */
    public static abstract class InviBackgroundJob<T> extends InviAsyncTask<T> {

        /**
         * Only the pre-execute step is turned off, and the method is final so subclasses can't
         * turn it back on; post-execute still follows isPostExecuteNeeded.
         */
        @Override
        protected final boolean isPreExecuteNeeded() {
            return false;
        }

    }

    private AsyncTaskExecutor(Context context) {
        // Idle threads are reused and new ones are created when all are busy, so tasks never queue
        // behind each other.
        mExecutor = Executors.newCachedThreadPool();

    }

    public static void init(Context context) {
        // Each call replaces the shared instance; the earlier pool is left running.
        sInstance = new AsyncTaskExecutor(context);
    }

    public static AsyncTaskExecutor getInstance() {
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }

}
