package com.velnenor.flix.util;

import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class used to track memory leaks. To use the class, just create one
 * instance and call detectMemoryLeaks() every time an object that shouldn't be
 * leaked is destroyed. Call add() every time an object to track for leaks is
 * created.
 */
public class MemoryLeakDetector {

    /** The initial capacity of the tracked objects. */
    private static final int DEFAULT_CAPACITY = 5000;
    /**
     * When adding objects to the list of tracked objects look for empty spots
     * to replace with the new object by jumping around in the list.
     */
    private static final int[] JUMP_SIZES = {1, 17, 251};

    /** The minimum number of added objects before GC is attempted before add. */
    private static final int NBR_OBJECTS_BEFORE_GC = 10000;

    /** Title used to identify the class. */
    private final String mTitle;
    /** List of objects tracked for memory leaks. */
    private List<WeakReference<?>> mTrackedObjects;
    /** The current index that we are trying to replace entries in. */
    private AtomicInteger mCleaningIndex;
    /** Counter used to trigger GC as often as needed. */
    private int mAddedObjects;

    /**
     * Milliseconds to wait after GC before live objects are counted; zero or less skips the wait.
     */
    private long mMemoryLeakSlackTime;
    /**
     * Cap on objects listed each second during the 60-second watch; zero or less lists all of
     * them.
     */
    private int mMaxNbrLeaksToShow;

    /** The live objects before destroy was called. */
    private int mNbrLiveObjectsBefore;

    /** Enable detailed information to be printed out. */
    private boolean mVerbose;

    /** Optional auto creation of a heap dump on memory leak detection. */
    private boolean mAutoCreateHeapDump;

    /**
     * Create a MemoryLeakDetector without a tag.
     */
    public MemoryLeakDetector() {
        this("");
    }

    /**
     * Create a MemoryLeakDetector instance with the specified tag title.
     *
     * @param title
     *            a tag used to identify log entries for the detector
     */
    public MemoryLeakDetector(String title) {
        mTitle = title;
        // Defragmentation starts once the list holds more than four times this capacity, that is
        // 20000 entries.
        mTrackedObjects = new ArrayList<>(DEFAULT_CAPACITY);
        mCleaningIndex = new AtomicInteger();
        mMemoryLeakSlackTime = 1000; // Set default to 1 sec
        mMaxNbrLeaksToShow = 5;
    }

    /**
     * Set verbose mode, used to enable detailed log messages from the memory
     * leak detector.
     */
    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    /**
     * Enable or disable automatic creation of a heap dump when a potential
     * memory leak is detected.
     */
    public void setAutoCreateHeapDump(boolean enable) {
        mAutoCreateHeapDump = enable;
    }

    /**
     * Configure the time to wait after running GC before the live objects are
     * counted. The default time is 1000 ms.
     *
     * @param millis
     *            the slack time in millisec
     */
    public void setMemoryLeakSlackTime(long millis) {
        mMemoryLeakSlackTime = millis;
    }

    /**
     * Set the max number of leaker objects to show.
     * @param nbrLeaks the number of leaks
     */
    public void setMaxNbrLeaksToShow(int nbrLeaks) {
        mMaxNbrLeaksToShow = nbrLeaks;
    }

    /**
     * Add an object to the memory leak detector. The added object will be
     * tracked using a weak reference.
     * <p>
     * Entries whose objects have already been collected are reused by probing
     * the list with a few jump sizes before the object is appended at the end
     * of the list.
     *
     * @param object
     *            the object to track
     */
    public void add(Object object) {
        // The size is a snapshot taken under the lock; the probe indices below are wrapped against
        // it, not against the live size.
        int size;
        synchronized (this) {
            size = mTrackedObjects.size();
        }
        // If the list has entries, try to reuse one of them.
        if (size > 0) {
            // Make sure GC is executed, but only if many objects has been
            // added.
            if (++mAddedObjects >= NBR_OBJECTS_BEFORE_GC) {
                String prefix = "Memory leak detector '" + mTitle + "': ";
                Logx.Short.v(prefix + "Running GC");
                Runtime.getRuntime().gc();
                synchronized (this) {
                    // If the list is very large, defragment it.
                    if (mTrackedObjects.size() > DEFAULT_CAPACITY * 4) {
                        Logx.Short.v(prefix + "Defragmenting");
                        defragment();
                    }
                    size = mTrackedObjects.size();
                }
                mAddedObjects = 0;
            }
            // Try to replace an entry in the list.
            for (int jumpIndex = 0; jumpIndex < JUMP_SIZES.length && size > 0; jumpIndex++) {
                int i = mCleaningIndex.getAndAdd(JUMP_SIZES[jumpIndex]);
                // Wrapping and storing the index back keeps it below the size instead of letting
                // it grow on every add.
                if (i >= size) {
                    i = i % size;
                    mCleaningIndex.set(i);
                }
                synchronized (this) {
                    // The check and the replacement share one lock, so two adds cannot both claim
                    // the same cleared slot.
                    WeakReference<?> current = mTrackedObjects.get(i);
                    if (current.get() == null) {
                        mTrackedObjects.set(i, new WeakReference<>(object));
                        return;
                    }
                }
            }
        }
        // Object not added by replacing a previous object in the list, add the
        // object at the end of the list.
        synchronized (this) {
            // This is reached when the list is empty or all probed slots still hold live objects.
            mTrackedObjects.add(new WeakReference<>(object));
        }
    }

    /**
     * Must be called with the lock held. It keeps only references whose objects are still alive,
     * and it swaps in a new list instead of removing entries in place.
     */
    private void defragment() {
        ArrayList<WeakReference<?>> defragmented = new ArrayList<WeakReference<?>>(
                DEFAULT_CAPACITY);
        int capacity = mTrackedObjects.size();
        for (int i = 0; i < capacity; i++) {
            WeakReference<?> current = mTrackedObjects.get(i);
            Object leaked = current.get();
            if (leaked != null) {
                defragmented.add(current);
            }
        }
        mTrackedObjects = defragmented;
    }

    /**
     * Detect any memory leaks.
     */
    public void detectMemoryLeaks() {
        // This baseline is counted without forcing GC, so it also includes objects that are
        // unreachable but not yet collected. It is only used in log output.
        mNbrLiveObjectsBefore = 0;
        synchronized (this) {
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                Object current = mTrackedObjects.get(i).get();
                if (current != null) {
                    ++mNbrLiveObjectsBefore;
                }
            }
        }
        // The count runs on its own thread because it forces GC, sleeps the slack time and may
        // wait up to 60 seconds. Each call starts a new thread.
        Thread counterThread = new Thread(new LiveObjectsCounter());
        counterThread.start();
    }

    private class LiveObjectsCounter implements Runnable {
        @Override
        public void run() {
            // Fire GC
            Runtime.getRuntime().gc();

            // If the sleep is interrupted it ends early and the count goes ahead.
            if (mMemoryLeakSlackTime > 0) {
                try {
                    Thread.sleep(mMemoryLeakSlackTime);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

            // countLiveObjects() runs GC again before counting.
            int nbrLiveObjects = countLiveObjects();
            String prefix = "Memory leak detector '" + mTitle + "': ";
            if (mVerbose || nbrLiveObjects > 0) {
                Logx.Short.d();
                Logx.Short.d(prefix + "Live objects before destroy: "
                        + mNbrLiveObjectsBefore);
                Logx.Short
                        .d(prefix + "Live objects after destroy: " + nbrLiveObjects);
            }
            if (nbrLiveObjects > 0) {
                FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeak();
                Logx.Short.w(prefix + "Potential memory leak detected.");
                // The dump always goes to the same file name in the external storage root, so each
                // dump replaces the last one. A failed dump throws from this thread and skips the
                // 60-second watch.
                if (mAutoCreateHeapDump) {
                    String filename = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "flixmemdump.hprof";
                    try {
                        Debug.dumpHprofData(filename);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    Logx.Short.w(prefix + "Created a heap dump at " + filename
                            + "\n");
                } else {
                    Logx.Short.w(prefix
                            + "Waiting 60 seconds, allowing user to create a heap dump\n");
                }
                // Each of the 60 rounds is paced to about one second on the elapsed-realtime
                // clock. A sleep is skipped when the remaining time is not within 1 to 1000 ms.
                long nextTime = SystemClock.elapsedRealtime() + 1000;
                for (int i = 1; i <= 60; i++) {

                    try {
                        long timeToSleep = nextTime - SystemClock.elapsedRealtime();
                        if (timeToSleep > 0 && timeToSleep <= 1000) {
                            Thread.sleep(timeToSleep);
                        }
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                    nextTime = SystemClock.elapsedRealtime() + 1000;
                    // On the first round the count is always above zero. From the second round on,
                    // a zero count ends the watch and reports how many seconds it took.
                    if (nbrLiveObjects == 0) {
                        FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeakEnded(i);
                        break;
                    }
                    // A capped listing is printed, then the objects are recounted, which forces
                    // another GC.
                    printLeakedObjects(prefix, mMaxNbrLeaksToShow);
                    nbrLiveObjects = countLiveObjects();
                    if (i == 1) {
                        Logx.Short.w(prefix
                                + "Total leaked objects after 1 second: " + nbrLiveObjects);
                    } else {
                        Logx.Short.w(prefix
                                + "Total leaked objects after " + i + " seconds: "
                                + nbrLiveObjects);
                    }
                }
                // The final listing is uncapped and is also printed when the watch ends early.
                printLeakedObjects(prefix);
                Logx.Short.d(prefix + "Finished, allowing process to stop");
            } else {
                Logx.Short.d(prefix + "No memory leaks detected");
            }
        }
    }

    /**
     * Print live objects.
     *
     * @param prefix
     *            the prefix to use when outputting log entries
     */
    protected void printLeakedObjects(String prefix) {
        // Numbering counts every live object, including those whose description is null and which
        // are therefore not printed.
        Logx.Short.w();
        Logx.Short.w(prefix + "Leaked objects:");
        synchronized (this) {
            int nbr = 0;
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                Object current = mTrackedObjects.get(i).get();
                if (current != null) {
                    String leakedObjectString = getLeakedObjectString(current);
                    if (leakedObjectString != null) {
                        Logx.Short.w(prefix + nbr + ": " + leakedObjectString);
                    }
                    ++nbr;
                }
            }
        }
    }

    /**
     * Print live objects.
     *
     * @param prefix
     *            the prefix to use when outputting log entries
     * @param maxNbrLeaksToShow
     *            the max number of leaked objects to print, or zero or less
     *            for no limit
     */
    protected void printLeakedObjects(String prefix, int maxNbrLeaksToShow) {
        // Here the number only grows for printed objects. The "..." line appears once the cap is
        // reached, even if nothing is left to print. With a cap of 5 and exactly 5 leaks it is
        // still logged.
        Logx.Short.w();
        Logx.Short.w(prefix + "Leaked objects:");
        synchronized (this) {
            int nbr = 0;
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                Object current = mTrackedObjects.get(i).get();
                if (current != null) {
                    String leakedObjectString = getLeakedObjectString(current);
                    if (leakedObjectString != null) {
                        Logx.Short.w(prefix + nbr + ": " + leakedObjectString);
                        ++nbr;
                    }
                    if (maxNbrLeaksToShow > 0 && nbr == maxNbrLeaksToShow) {
                        Logx.Short.w(prefix + "...");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Get a string describing the leaked object passed as a parameter.
     *
     * @param leaked
     *            the leaked object
     * @return a string describing the object or null if it shouldn't be printed
     */
    protected String getLeakedObjectString(Object leaked) {
        // Subclasses may return null to leave an object out of the listings.
        return leaked.toString();
    }

    /**
     * Count the number of live objects in the detector.
     *
     * @return the number of live objects in the detector.
     */
    int countLiveObjects() {
        // Every count forces a collection first, so objects that are only weakly reachable are not
        // counted.
        Runtime.getRuntime().gc();
        int liveObjects = 0;
        synchronized (this) {
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                Object current = mTrackedObjects.get(i).get();
                if (current != null) {
                    liveObjects++;
                }
            }
        }
        return liveObjects;
    }
}
