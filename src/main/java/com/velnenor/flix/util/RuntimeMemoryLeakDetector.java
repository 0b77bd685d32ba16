/*
 * Tracks objects through weak references and, on a background thread, reports those still
 * reachable longer than a slack time as leaks. add() records each object with its uptime
 * timestamp, reusing slots whose referent is already collected. Once start() is called, the thread
 * sleeps for the checking interval, forces a GC if the previous pass saw live objects, and then
 * scans the list. It logs leaks, raises a usage warning once per leak episode, and compacts the
 * list when it grows large and mostly empty. The list is shared and guarded by this detector's
 * monitor, and stop() or close() ends the thread.
 */
package com.velnenor.flix.util;

import android.os.SystemClock;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RuntimeMemoryLeakDetector {

    /**
     * Default slack in milliseconds before a live tracked object counts as leaked.
     */
    private static final long ALLOWED_LEAK_DURATION = 5000;
    private static final long CHECKING_INTERVAL = 1000;

    private final String mTitle;
    private List<TrackedObject> mTrackedObjects;
    private final Thread mThread;
    private long mCheckingInterval;
    private long mMemoryLeakSlackTime;
    @SuppressWarnings("unused")
    private int mMaxNbrLeaksToShow;
    private int mAddedObjects;
    private AtomicInteger mCleaningIndex;
    /**
     * Probe offsets for add(). Example with size 10 and cursor 0: the probes read 0 and 1, then
     * 18, which wraps to 8, so slots 0, 1 and 8 are tried and the cursor ends at 8.
     */
    private static final int[] JUMP_SIZES = new int[] { 1, 17, 251 };
    @SuppressWarnings("unused")
    private boolean mDefragment;

    /**
     * Also sets the compaction threshold: the list is compacted only when it holds more than twice
     * this many entries.
     */
    private static final int DEFAULT_CAPACITY = 5000;


    public RuntimeMemoryLeakDetector() {
        this("");
    }

    public RuntimeMemoryLeakDetector(String title) {
        mTitle = title;
        mTrackedObjects = new ArrayList<TrackedObject>(DEFAULT_CAPACITY);
        mCheckingInterval = CHECKING_INTERVAL;
        mMemoryLeakSlackTime = ALLOWED_LEAK_DURATION;

        mCleaningIndex = new AtomicInteger();

        // Create the thread
        mThread = new Thread(new LeakedObjectsCounter());
    }

    /**
     * Clears the list and interrupts the checking thread when this detector is finalized.
     */
    @Override
    protected void finalize() {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * @param millisecs How long time we should allow live objects before reporting them as leaked.
     */
    public void setMemoryLeakSlackTime(long millisecs) {
        mMemoryLeakSlackTime = millisecs;
    }


    public void start() {
        // The thread can only be started once, so a second call throws
        // IllegalThreadStateException.
        mThread.start();
    }

    public void stop() {
        // Interruption ends the loop at the next sleep, or in the current one.
        mThread.interrupt();
    }

    public void close() {
        synchronized (this) {
            // A stopped thread cannot be restarted, so the detector is finished after this call.
            mTrackedObjects.clear();
            stop();
        }
    }


    /**
     * @param millisec The interval in milliseconds for checking memory leaks. In the first
     *            invocation no GC is run.
     */
    public void setCheckingInterval(long millisec) {
        mCheckingInterval = millisec;
    }


    public void add(Object object) {
        int size;
        synchronized (this) {
            size = mTrackedObjects.size();
        }

        // The size is read under the lock, but probing happens between separate locked sections,
        // so the list may change meanwhile.
        if (size > 0) {
            // Try to reuse a slot whose object has already been collected
            for (int i = 0; i < JUMP_SIZES.length; ++i) {
                int cleaningIndex = mCleaningIndex.getAndAdd(JUMP_SIZES[i]);
                if (cleaningIndex >= size) {
                    cleaningIndex = cleaningIndex % size;
                    mCleaningIndex.set(cleaningIndex);
                }
                synchronized (this) {
                    // Checks the bound again because a compaction or close() may have shrunk the
                    // list since the size was read. A null object produces an entry that reads as
                    // collected and can be reused.
                    if (cleaningIndex < mTrackedObjects.size()
                            && mTrackedObjects.get(cleaningIndex).get() == null) {
                        mTrackedObjects.set(cleaningIndex, new TrackedObject(object));
                        return;
                    }

                }

            }
        }

        synchronized (this) {
            mTrackedObjects.add(new TrackedObject(object));
        }
    }


    /**
     * A reused slot gets a new timestamp, so the leak timer restarts for the new object.
     */
    protected static class TrackedObject extends WeakReference<Object> {

        private long mTimeAdded;

        public TrackedObject(Object r) {
            super(r);
            mTimeAdded = SystemClock.uptimeMillis();
        }

    }


    private class LeakedObjectsCounter implements Runnable {

        @Override
        public void run() {
            // Carried across passes, so the first pass never forces a GC.
            int nbrLiveObjects = 0;
            // True while a leak episode is in progress, so each warning and each end notice fires
            // once per episode.
            boolean notifiedWarning = false;

            try {
                String prefix = "Runtime memory leak detector '" + mTitle + "': ";

                for (;;) {

                    // Reads the interval on every pass, so a new value applies from the next
                    // sleep.
                    Thread.sleep(mCheckingInterval);

                    if (nbrLiveObjects != 0) {
                        Logx.Short.v(prefix + "Running GC");
                        Runtime.getRuntime().gc();
                    }

                    // Holding the lock for the whole scan blocks add() until it finishes.
                    synchronized (RuntimeMemoryLeakDetector.this) {
                        long now = SystemClock.uptimeMillis();
                        int nbrLeakedObjects = 0;
                        nbrLiveObjects = 0;
                        for (int i = 0; i < mTrackedObjects.size(); i++) {
                            TrackedObject trackedObject = mTrackedObjects.get(i);
                            Object leaked = trackedObject.get();
                            if (leaked != null) {
                                nbrLiveObjects++;
                                // Example: added at 1000, now 7200, slack 5000 gives 6200, which
                                // counts as leaked and is logged as 6 s.
                                long leakDuration = now - trackedObject.mTimeAdded;
                                if (leakDuration > mMemoryLeakSlackTime) {
                                    nbrLeakedObjects++;
                                    // Every leaked component is counted, but only components
                                    // without a parent are logged.
                                    if (leaked instanceof Component) {
                                        Component parent = ((Component)leaked).getParent();
                                        if (parent == null) {
                                            Logx.Short.w(prefix + "Component root leaked for "
                                                    + leakDuration / 1000 + " s: " + leaked);
                                        }
                                    } else {
                                        Logx.Short.w(prefix + "Object leaked for "
                                                + leakDuration / 1000 + " s: " + leaked);
                                    }
                                }
                            }
                        }
                        if (nbrLeakedObjects != 0) {
                            Logx.Short.w(prefix + "Total leaked objects: " + nbrLeakedObjects);
                            if (!notifiedWarning) {
                                notifiedWarning = true;
                                FlixUsageWarnings.PerformanceWarnings.runtimeMemoryLeak();
                            }
                        } else if (notifiedWarning) {
                            notifiedWarning = false;
                            FlixUsageWarnings.PerformanceWarnings.runtimeMemoryLeakEnded();
                        }
                        int capacity = mTrackedObjects.size();
                        // Example: 12000 entries with 5000 live gives 5000 < 6000, so the list is
                        // compacted.
                        if (capacity > 2 * DEFAULT_CAPACITY && nbrLiveObjects < capacity / 2) {
                            Logx.Short.v(prefix + "Defragmenting");
                            defragment();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // NOP
            }
        }

        /**
         * Called with the detector's lock held and keeps only entries whose referent is still
         * reachable, in their original order.
         */
        private void defragment() {
            // Clean up the weak reference list
            ArrayList<TrackedObject> newTrackedObjects = new ArrayList<TrackedObject>(
                    DEFAULT_CAPACITY);
            int capacity = mTrackedObjects.size();
            for (int i = 0; i < capacity; i++) {
                TrackedObject trackedObject = mTrackedObjects.get(i);
                Object o = trackedObject.get();
                if (o != null) {
                    newTrackedObjects.add(trackedObject);
                }
            }
            // Replaces the list instead of clearing it, so the list capacity drops back to the
            // default.
            mTrackedObjects = newTrackedObjects;
        }

    }

}
