/*
 * Creates pool threads that drop to Android's background priority when they start running.
 */
package com.gallerex.android.utils.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class ThreadPoolThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return  new BackgroundThread(r);
    }

    private static class BackgroundThread extends Thread {

        public BackgroundThread(Runnable r) {
            super(r);
        }

        @Override
        public void run() {
            // Placed in run because setThreadPriority(int) changes the calling thread, which is
            // this thread only once it has started.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
