package com.velnenor.flix.debug;

import android.os.Debug;
import android.os.SystemClock;

/**
 * Detects drawing update hangs in a thread.
 */
public class DrawingWatchdog implements Runnable {

    /**
     * The watched thread is whichever thread constructed this watchdog, so construct it on the
     * drawing thread, which must call update() every frame.
     */
    private Thread mMainThread;
    private Thread mThread;
    private final long mAllowedHangDuration;
    private final long mStackTraceInterval;
    private int mStackTraceLength;
    private String mMethodTraceFilesPrefix;
    private int mUpdatesToWaitBeforeWatching;
    private boolean mPaused;

    private final Object mHangLock = new Object();
    private long mUpdateTime;
    private int mUpdateCount;
    private int mMethodTraceIndex;
    private boolean mHanged;
    private long mHangDuration;

    /**
     * Constructor.
     * @param allowedHangDuration how long hangs are allowed to last before any stack trace is generated
     */
    public DrawingWatchdog(long allowedHangDuration) {
        this(allowedHangDuration, 0);
    }

    /**
     * Constructor.
     * @param allowedHangDuration how long hangs are allowed to last before any stack trace is generated
     * @param stackTraceInterval how often after first detected hang to dump stack traces or 0 for only one dump
     */
    public DrawingWatchdog(long allowedHangDuration, long stackTraceInterval) {
        this(allowedHangDuration, stackTraceInterval, null);
    }

    /**
     * Constructor.
     * @param allowedHangDuration how long hangs are allowed to last before any stack trace is generated
     * @param methodTraceFilesPrefix prefix for method trace files
     */
    public DrawingWatchdog(long allowedHangDuration, String methodTraceFilesPrefix) {
        this(allowedHangDuration, 0, methodTraceFilesPrefix);
    }

    /**
     * Constructor.
     * @param allowedHangDuration how long hangs are allowed to last before any stack trace is generated
     * @param stackTraceInterval how often after first detected hang to dump stack traces or 0 for only one dump
     * @param methodTraceFilesPrefix prefix for method trace files
     */
    public DrawingWatchdog(long allowedHangDuration, long stackTraceInterval, String methodTraceFilesPrefix) {
        mAllowedHangDuration = allowedHangDuration;
        mStackTraceInterval = stackTraceInterval;
        // By default the whole stack trace is logged.
        mStackTraceLength = Integer.MAX_VALUE;
        mMethodTraceFilesPrefix = methodTraceFilesPrefix;
        // Detection starts only after 3 updates, so the first frames are never reported.
        mUpdatesToWaitBeforeWatching = 3;
        mMainThread = Thread.currentThread();
    }

    /**
     * Set the stack trace max length.
     * @param length the maximum number of stack trace rows to log
     */
    public void setStackTraceLength(int length) {
        mStackTraceLength = length;
    }

    /**
     * Set how many updates we wait for before the hang detecting is started.
     * @param updatesToWait the number of updates to wait before hang detecting is started
     */
    public void setUpdatesToWaitBeforeWatching(int updatesToWait) {
        mUpdatesToWaitBeforeWatching = updatesToWait;
    }

    public void start() {
        synchronized (this) {
            if (mThread != null) {
                // The old thread is only interrupted, not joined. It ends at its next wait, sleep
                // or loop check.
                stop();
            }
            synchronized (mHangLock) {
                // Resets the count so the warm-up period applies again after every start().
                mUpdateCount = 0;
            }
            mThread = new Thread(this);
            // Daemon, so the watchdog never keeps the process alive.
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void stop() {
        synchronized (this) {
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    public void pause() {
        synchronized (mHangLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mHangLock) {
            mPaused = false;
            // Wakes the watcher blocked in run() while paused.
            mHangLock.notifyAll();
        }
    }

    public void update() {
        synchronized (mHangLock) {
            // Ends a hang. The duration is measured from the last update before it, and the
            // watcher waiting in run() is woken to log it.
            if (mHanged) {
                mHanged = false;
                mHangDuration = SystemClock.uptimeMillis() - mUpdateTime;
                mHangLock.notifyAll();
            }
            mUpdateTime = SystemClock.uptimeMillis();
            mUpdateCount++;
        }
    }

    @Override
    public void run() {
        try {
            // start() holds this lock while assigning and starting mThread, so the check below
            // sees the assigned thread.
            synchronized (this) {
                // Exits if stop() came before this thread got here.
                if (Thread.interrupted()) {
                    return;
                }
                if (Thread.currentThread() != mThread) {
                    throw new IllegalStateException("run() must not be called explicitly.");
                }
            }
            while (!Thread.interrupted()) {
                synchronized (mHangLock) {
                    if (mPaused) {
                        while (mPaused) {
                            mHangLock.wait();
                        }
                        // Restarts the clock so time spent paused is not counted as a hang.
                        mUpdateTime = SystemClock.uptimeMillis();
                    }
                }
                boolean hanged;
                synchronized (mHangLock) {
                    // Set under the lock so update() can see the hang and record its length. With
                    // 500 ms allowed and the last update at 1000, a check at 1600 is a hang.
                    mHanged = mUpdateCount >= mUpdatesToWaitBeforeWatching && SystemClock.uptimeMillis() > mUpdateTime + mAllowedHangDuration;
                    hanged = mHanged;
                }
                if (hanged) {
                    Logx.Short.w("DrawingWatchdog: Detected hang above allowed duration of " + mAllowedHangDuration + " ms:");
                    logStackTrace(mMainThread, mStackTraceLength);
                    if (mMethodTraceFilesPrefix != null) {
                        // Each hang gets its own trace file: prefix "hang" gives "hang1", then
                        // "hang2".
                        Debug.startMethodTracing(mMethodTraceFilesPrefix + (++mMethodTraceIndex));
                    }
                    long hangDuration = 0;
                    // With an interval of 0 or less, only one dump is made, then the watcher
                    // blocks until update() ends the hang.
                    if (mStackTraceInterval <= 0) {
                        synchronized (mHangLock) {
                            while (mHanged) {
                                mHangLock.wait();
                            }
                            hangDuration = mHangDuration;
                        }
                    } else {
                        long pauseTime;
                        while (hanged) {
                            pauseTime = mStackTraceInterval;
                            synchronized (mHangLock) {
                                if (mHanged) {
                                    // Waits up to one interval, then dumps again if the hang is
                                    // still on.
                                    mHangLock.wait(pauseTime);
                                }
                                hanged = mHanged;
                                hangDuration = mHangDuration;
                            }
                            if (hanged) {
                                long duration;
                                synchronized (mHangLock) {
                                    duration = SystemClock.uptimeMillis() - mUpdateTime;
                                }
                                Logx.Short.v();
                                Logx.Short.v("DrawingWatchdog: Stack trace during hang, after " + duration + " ms:");
                                logStackTrace(mMainThread, mStackTraceLength);
                            }
                        }
                    }
                    if (mMethodTraceFilesPrefix != null) {
                        Debug.stopMethodTracing();
                        Logx.Short.w("DrawingWatchdog: Wrote method trace file /sdcard/" + mMethodTraceFilesPrefix + mMethodTraceIndex + ".trace");
                    }
                    Logx.Short.w("DrawingWatchdog: Detected hang was " + hangDuration + " ms");
                    Logx.Short.v();
                    Logx.Short.v();
                }
                // Polls once per allowed duration. A hang is therefore reported between one and
                // about two allowed durations after the last update: 500 to 1000 ms for 500.
                Thread.sleep(mAllowedHangDuration);
            }
        } catch (InterruptedException e) {
            // Done
        }
    }

    @SuppressWarnings("unused")
    private static Thread findThreadByName(String threadName) {
        // Get root thread group.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        while (rootGroup.getParent() != null) {
            rootGroup = rootGroup.getParent();
        }
        // Create an oversized array of threads.
        Thread[] allThreads = new Thread[rootGroup.activeCount() * 2];
        // enumerate() returns how many threads it stored. A completely full array may have missed
        // some, so it is doubled and filled again.
        while (rootGroup.enumerate(allThreads, true) == allThreads.length) {
            // Enlarge if it was not big enough.
            allThreads = new Thread[allThreads.length * 2];
        }

        Thread foundThread = null;
        // Find the thread with the specified name.
        for (Thread t : allThreads) {
            if (t != null && t.getName().equals(threadName)) {
                foundThread = t;
                break;
            }
        }

        return foundThread;
    }

    private static void logStackTrace(Thread thread, int length) {
        Logx.Short.v("Thread " + thread.getName());
        StackTraceElement trace[] = thread.getStackTrace();
        // A length of 0 or less logs only the thread name.
        int nbrRows = Math.min(length, trace.length);
        for (int j = 0; j < nbrRows; j++) {
            Logx.Short.v("\tat " + trace[j]);
        }
    }
}
