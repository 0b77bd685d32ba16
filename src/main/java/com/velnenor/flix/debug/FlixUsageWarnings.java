package com.velnenor.flix.debug;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.BitmapCache;

import java.lang.ref.WeakReference;

/**
 * Exposes the methods for displaying Flix usage warnings.
 */
public class FlixUsageWarnings {

    /**
     * Interval in milliseconds: 4000 is four seconds.
     */
    public static final int DEFAULT_LOG_INTERVAL = 4000;

    public static final int DEFAULT_TOAST_INTERVAL = 4000;

    /**
     * Held weakly so that this static field never keeps a Context alive. usageToast() shows
     * nothing while it is null or cleared.
     */
    static WeakReference<Context> sWeakContext;

    static boolean sEnabled = true;

    static boolean sPenaltyLog = true;

    static boolean sPenaltyToast = false;

    static boolean sPenaltyDeath = false;

    /**
     * When set, a warning that honours it sets its own disable flag on first report, so it fires
     * at most once for the rest of the process. The memory-leak, illegal-value, illegal-access,
     * hierarchy-modification and background-find warnings do not honour it.
     */
    static boolean sNotifyOnlyOnce = false;

    static boolean sShowAncestors = true;

    static int sStackTraceLength = 12;

    static int sPenaltyLogInterval = DEFAULT_LOG_INTERVAL;

    /**
     * Halved so that subtracting it from a non-negative time stays within long range. Subtracting
     * Long.MIN_VALUE itself from any positive time would wrap to a negative result.
     */
    static long sPenaltyLogLastTime = Long.MIN_VALUE / 2;

    static int sPenaltyToastInterval = DEFAULT_TOAST_INTERVAL;

    /**
     * Same halved start value as sPenaltyLogLastTime, for the same overflow reason.
     */
    static long sPenaltyToastLastTime = Long.MIN_VALUE / 2;

    /**
     * Static members only; the class is never instantiated.
     */
    private FlixUsageWarnings() {
    }

    /**
     * Reset the Flix usage warnings system to initial state.
     * Clears all loaded Bitmap resource ids from memory.
     */
    public static void reset() {
        if (PerformanceWarnings.sLoadedBitmapResIds != null) {
            // After a reset, the next load of every resource id counts as a first load again.
            // Allowed ids, pending allowances and disable flags are not cleared.
            PerformanceWarnings.sLoadedBitmapResIds.clear();
        }
    }

    /**
     * @param enabled if true, will enable warnings, if false, all warnings are disabled.
     *
     * @return the value of {@link #isEnabled()} before the call.
     */
    public static boolean setEnabled(boolean enabled) {
        // sEnabled is what every per-warning guard tests, so this switches all warning classes at
        // once, on top of their own disable flags.
        boolean wasEnabled = isEnabled();
        sEnabled = enabled;
        return wasEnabled;
    }

    /**
     * @return always false, warning reporting is not available.
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * @param notifyOnlyOnce if true, will enable NotifyOnlyOnce, if false, NotifyOnlyOnce
     *        is disabled.
     */
    public static void setNotifyOnlyOnce(boolean notifyOnlyOnce) {
        sNotifyOnlyOnce = notifyOnlyOnce;
    }

    /**
     * @return true if NotifyOnlyOnce is enabled, false if not
     */
    public static boolean willNotifyOnlyOnce() {
        return sNotifyOnlyOnce;
    }

    /**
     * @param log whether the penalty log mode is set.
     * @param interval the time between logging in milliseconds.
     */
    public static void setPenaltyLog(boolean log, int interval) {
        sPenaltyLog = log;
        sPenaltyLogInterval = interval;
    }

    /**
     * @param toast whether the penalty toast mode is set.
     * @param interval the time between toasts in milliseconds.
     * @param context a {@link Context} to show the toasts with, held weakly while toasts are on.
     */
    public static void setPenaltyToast(boolean toast, int interval, Context context) {
        sPenaltyToast = toast;
        sPenaltyToastInterval = interval;
        sWeakContext = toast ? new WeakReference<Context>(context) : null;
    }

    /**
     * @param death whether the penalty death mode is set. Must not be used in release
     *        builds.
     */
    public static void setPenaltyDeath(boolean death) {
        sPenaltyDeath = death;
    }

    /**
     * @param length the number of lines to use for the warning stacktrace.
     */
    public static void setStackTraceLength(int length) {
        sStackTraceLength = length;
    }

    /**
     * @param on if true, {@link #getAncestryTree(Component)} includes all ancestors of
     *        a component, each indented one level further. If false, only the component
     *        itself is included.
     */
    public static void setShowAncestors(boolean on) {
        sShowAncestors = on;
    }

    /**
     * Usage warning with a plain message.
     *
     * @param warning The warning.
     */
    public static void usageWarn(final String warning) {
        // A single string binds here rather than to the varargs overload, so a '%' in it is not
        // treated as a format specifier.
        usageWarn(2, 0, null, warning, false);
    }

    /**
     * Usage warning with a title and a plain message.
     *
     * @param title The title of the warning.
     * @param warning The warning.
     */
    public static void usageWarn(String title, String warning) {
        // With exactly two strings, Java picks this fixed-arity overload before any varargs one.
        // The second string is therefore used as is and never formatted.
        usageWarn(2, 0, title, warning, false);
    }

    /**
     * Usage warning with a title and a formatted message.
     *
     * @param title The title of the warning.
     * @param format The format of the warning.
     * @param args Arguments.
     */
    public static void usageWarn(String title, String format, Object... args) {
        // A call whose first two arguments are strings and which passes further arguments binds
        // here, not to usageWarn(String, Object...), because this overload is the more specific
        // one. The first string then becomes the title and the second the format.
        usageWarn(2, 0, title, String.format(format, args), false);
    }

    /**
     * Usage warning with a formatted message.
     *
     * @param format The format of the warning.
     * @param args Arguments.
     */
    public static void usageWarn(String format, Object... args) {
        usageWarn(2, 0, null, String.format(format, args), false);
    }

    /**
     * Usage warning with a formatted message.
     *
     * @param stackTraceOffset start of the stack trace.
     * @param format The format of the warning.
     * @param args Arguments.
     */
    public static void usageWarn(int stackTraceOffset, String format, Object... args) {
        usageWarn(2, stackTraceOffset, null, String.format(format, args), false);
    }

    static void forceWarn(String warning) {
        usageWarn(2, 0, null, warning, true);
    }

    static void forceWarn(String format, Object... args) {
        usageWarn(2, 0, null, String.format(format, args), true);
    }

    static void forceWarn(int stackTraceOffset, String format, Object... args) {
        usageWarn(2, stackTraceOffset, null, String.format(format, args), true);
    }

    private static void usageWarn(int warnIndex, int stackTraceOffset, String title,
            String warning, boolean forceIfDisabled) {
        // Reporting is disabled.
    }

    /**
     * Logs an usage warning using Logx.Short.
     *
     * @param title used for log.
     * @param format The format of the warning to log.
     * @param args Arguments.
     */
    public static void usageLog(String title, String format, Object... args) {
        usageLog(title, String.format(format, args));
    }

    /**
     * Logs an usage warning using Logx.Short.
     *
     * @param title used for log.
     * @param warning to log.
     */
    public static void usageLog(String title, String warning) {
        // Indents every line of the message by four spaces under the title, so "a\nb" becomes "
        // a\n    b". warning must not be null, since replace() is called on it.
        warning = "    " + warning.replace("\n", "\n    ");
        Logx.Short.w(title + "\n" + warning);
    }

    /**
     * Shows an usage warning as a Toast. This method can be called from any thread.
     *
     * @param format The format of the warning to toast.
     * @param args Arguments.
     */
    public static void usageToast(String format, Object... args) {
        // Always formats, even with no arguments, so a lone '%' in text from an outside caller is
        // read as a format specifier.
        usageToast(String.format(format, args));
    }

    /**
     * Calls from inside this class with one string bind here, so their text is shown unformatted.
     * Callers outside the class can only reach the varargs overload, which always goes through
     * String.format.
     */
    private static void usageToast(final String warning) {
        if (sWeakContext != null) {
            Context context = null;
            if (sWeakContext != null) {
                context = sWeakContext.get();
            }

            // The Context is held weakly; once it has been collected, toasts are dropped without
            // notice.
            if (context != null) {
                // Toasts are created on the main thread. From any other thread, including one with
                // no Looper where myLooper() is null, the toast is posted to a Handler on the main
                // looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
                } else {
                    Handler h = new Handler(Looper.getMainLooper());
                    // The anonymous Runnable can only capture a final local, hence the copy.
                    final Context toastContext = context;
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(toastContext, warning, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    public static void assertMainThread() {
        // No check is performed.
    }

    /**
     * Generates a string with a component and all its ancestors. If showing ancestors
     * is disabled using {@link #setShowAncestors(boolean)}, only the component info
     * will be returned.
     *
     * @param component to get ancestry tree for.
     *
     * @return a string containing a tree of the component and its ancestors.
     */
    public static String getAncestryTree(Component component) {
        // This method allows the ancestry of any component to be examined, any component hierarchy
        // methods are allowed here.
        ComponentWarnings.allowIllegalAccess();

        String tree;

        // With ancestors off, the result is a single line and carries no thread name.
        if (sShowAncestors) {
            int nbrAncestors = 0;
            Component c = component;
            while (c != null) {
                nbrAncestors++;
                c = c.getParent();
            }

            // This is the initial capacity only; the builder grows if the tree is longer.
            StringBuilder buf = new StringBuilder(2048);
            buf.append("Thread:     ").append(Thread.currentThread().getName()).append('\n');

            buf.append("Component:  ").append(component).append('\n');

            // The walk starts at the component itself and stops after nbrAncestors entries, each
            // indented two spaces more than the last. For a component C with parent P and
            // grandparent R, nbrAncestors is 3 and the lines are "  C", "    P" and "      R". A
            // component with no parent gets the single line "  C".
            c = component;
            int a = 0;
            // c != null ends the walk early if the parent chain has become shorter since it was
            // counted.
            while (a < nbrAncestors && c != null) {
                int i = 0;
                while (i < a) {
                    buf.append("  ");
                    i++;
                }
                buf.append("  ").append(c).append('\n');
                c = c.getParent();
                a++;
            }

            buf.toString();
            tree = buf.toString();
        } else {
            tree = "Component: " + component + '\n';
        }

        // Pairs with allowIllegalAccess() above. The counter is additive, so every raise must be
        // matched by exactly one lowering, or later assertLegalAccess() checks stay suppressed.
        ComponentWarnings.disallowIllegalAccess();
        return tree;
    }

    /**
     * Warnings concerned with performance issues. Performance warnings should
     * affect performance significantly. The cause of them should be investigated.
     */
    public static class PerformanceWarnings {

        // Marker objects that is used for putting content into bitmap arrays
        private static Object sBitmapMarker = new Object();

        // Settings that control if an entire warning class is disabled
        private static boolean sDisableAll;

        /**
         * Disable flags are one-way: nothing in this file sets them back to false, and reset()
         * leaves them as they are. With notify-only-once on, a warning also sets its own flag
         * after its first report.
         */
        private static boolean sDisableEvictedFromBitmapCache;

        private static boolean sDisableResourceNotClosed;

        private static boolean sDisablePotentialMemoryLeak;

        private static boolean sDisableRuntimeMemoryLeak;

        private static boolean sDisableBitmapLoadedMultipleTimes;

        // An array of allowed bitmap res ids that may be loaded multiple times
        private static SparseArray<Object> sAllowedBitmapResIds = new SparseArray<Object>();

        // Allow Bitmaps from the next sAllowBitmapLoadedMultipleTimes bitmap loads to
        // be loaded multiple times. Whereafter this counter is decreased once
        private static int sAllowBitmapLoadedMultipleTimes;

        // An array of all loaded resource ids
        private static SparseArray<Object> sLoadedBitmapResIds = new SparseArray<Object>();

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            // Each nested warning class has its own sDisableAll, so this leaves the other classes
            // untouched.
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableEvictedFromBitmapCache() {
            sDisableEvictedFromBitmapCache = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableResourceNotClosed() {
            sDisableResourceNotClosed = true;
        }

        /**
         * Disables this warning.
         */
        public static void disablePotentialMemoryLeak() {
            sDisablePotentialMemoryLeak = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableRuntimeMemoryLeak() {
            sDisableRuntimeMemoryLeak = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableBitmapLoadedMultipleTimes() {
            sDisableBitmapLoadedMultipleTimes = true;
        }

        /**
         * Allows the next Bitmap(s) to be loaded multiple times without any warnings.
         */
        public static void allowNextBitmapToLoadMultipleTimes() {
            // Calls add up: calling twice excuses the next two repeat loads, whatever their ids.
            sAllowBitmapLoadedMultipleTimes++;
        }

        /**
         * Allows a certain bitmap to be loaded multiple times without any warnings.
         *
         * @param resId the resource id of the bitmap that is allowed to be reloaded.
         */
        public static void allowBitmapToLoadMultipleTimes(int resId) {
            // Permanent: nothing removes an id from this list, and reset() leaves it intact.
            // sBitmapMarker only marks presence; lookups test get() against null.
            sAllowedBitmapResIds.put(resId, sBitmapMarker);
        }

        /**
         * Triggered when a Bitmap has been evicted from the cache.
         *
         * @param bitmapCache the bitmap cache from which the bitmap was evicted.
         * @param evicted that has been evicted.
         */
        public static void evictedFromBitmapCache(BitmapCache bitmapCache, Bitmap evicted) {
            if (sDisableEvictedFromBitmapCache || sDisableAll
                    || !sEnabled) {
                return;
            }

            // With notify-only-once on, the first reported eviction switches this warning off for
            // the rest of the process; reset() does not turn it back on.
            if (sNotifyOnlyOnce) {
                sDisableEvictedFromBitmapCache = true;
            }

            // evicted and bitmapCache must not be null, since their dimensions and sizes are read
            // for the message. The kB figures use integer division, so 1536 is shown as 1.
            FlixUsageWarnings.forceWarn(4, ""
                    + "A Bitmap was evicted from the bitmap cache. If this happens\n"
                    + "frequently during execution, the bitmap cache may not be large\n"
                    + "enough. Allocate a larger BitmapCache using\n"
                    + "Scene.setBitmapCache() if performance or loading times suffer.\n"
                    + "\n"
                    + "Bitmap evicted: %s (%d x %d)\n"
                    + "Total number of bitmaps evicted from cache: %d\n"
                    + "Cache size: %d / %d kB\n",
                evicted, evicted.getWidth(), evicted.getHeight(),
                bitmapCache.evictionCount(),
                bitmapCache.size() / 1024, bitmapCache.maxSize() / 1024);
        }

        /**
         * Warns that a resource with a close()-method was forcibly closed when
         * garbage collected, instead of being closed manually.
         *
         * @param resource that was forcibly closed.
         */
        public static void resourceForciblyClosed(Object resource) {
            if (sDisableResourceNotClosed || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableResourceNotClosed = true;
            }

            usageWarn(4, ""
                    + "A resource that has a close()-method was forcibly closed when\n"
                    + "garbage collected. For best performance and memory usage,\n"
                    + "resources should be manually closed by calling close() when not\n"
                    + "needed any more.\n"
                    + "Resource: %s",
                    resource);
        }

        /**
         * A potential memory leak has been detected.
         */
        public static void potentialMemoryLeak() {
            // Not subject to notify-only-once: reports every time it is called.
            if (sDisablePotentialMemoryLeak || sDisableAll
                    || !sEnabled) {
                return;
            }

            usageWarn(""
                    + "A potential memory leak was detected. Some objects could not\n"
                    + "be removed from memory when closing application. Please take a\n"
                    + "HPROF memory dump, and determine what is keeping them alive.\n"
                    + "(In MAT: In histogram, search for <classname> from leaked objects\n"
                    + "Choose \"Merge Shortest Path to GC Roots\")\n"
                    + "The application process will be kept alive for 60 seconds. Please\n"
                    + "take the memory dump during that time.");
        }

        /**
         * Potential memory leak has stopped, i.e. the memory was reclaimed.
         * @param afterSeconds the number of seconds after which the leak ended.
         */
        public static void potentialMemoryLeakEnded(int afterSeconds) {
            // Shares its disable flag with potentialMemoryLeak(), so disabling one silences both.
            // Reports through the log and a toast directly instead of usageWarn; the toast appears
            // only while sWeakContext holds a live Context.
            if (sDisablePotentialMemoryLeak || sDisableAll
                    || !sEnabled) {
                return;
            }

            String title = "Potential memory leak ended";
            usageLog(title, ""
                    + "A previous potential memory leak ended after %d seconds. It was\n"
                    + "a temporary memory leak and the memory has been reclaimed.\n",
                    afterSeconds);
            usageToast("Potential memory leak ended after %d secs", afterSeconds);
        }

        /**
         * Runtime memory leak has been detected: a component could not be garbage
         * collected even though it has been removed from the scene.
         */
        public static void runtimeMemoryLeak() {
            // Not subject to notify-only-once: reports every time it is called.
            if (sDisableRuntimeMemoryLeak || sDisableAll
                    || !sEnabled) {
                return;
            }

            usageWarn(""
                    + "A potential runtime memory leak was detected. A component could not\n"
                    + "be removed from memory even though is was removed from scene. Please\n"
                    + "take a HPROF memory dump, and determine what is keeping them alive.\n"
                    + "(In MAT: In histogram, search for <classname> from leaked objects\n"
                    + "Choose \"Merge Shortest Path to GC Roots\")\n");
        }

        /**
         * Potential runtime memory leak has ended.
         */
        public static void runtimeMemoryLeakEnded() {
            // Shares its disable flag with runtimeMemoryLeak(), and reports through the log and a
            // toast like potentialMemoryLeakEnded().
            if (sDisableRuntimeMemoryLeak || sDisableAll
                    || !sEnabled) {
                return;
            }

            String title = "Potential runtime memory leak ended";
            usageLog(title, ""
                    + "A previous potential memory leak ended. It was a temporary memory\n"
                    + "leak and the memory has been reclaimed.\n");
            usageToast("Potential runtime memory leak ended");
        }

        /**
         * A bitmap has been loaded multiple times. It should be cached, with
         * the Scene bitmap cache. If it has been decided that it should neither
         * be cached, nor reloaded, manually add it to the allow reload variables
         * by using {@link #allowNextBitmapToLoadMultipleTimes()} or
         * {@link #allowBitmapToLoadMultipleTimes(int)}
         *
         * @param component the image's component that is loading the bitmap.
         * @param resId the resource id of the bitmap.
         */
        public static void bitmapLoadedMultipleTimes(Component component, int resId) {
            if (sDisableBitmapLoadedMultipleTimes || sDisableAll
                    || !sEnabled) {
                return;
            }

            // Has the bitmap been loaded before?
            if (sLoadedBitmapResIds.get(resId) != null) {
                // The allowance counter is consumed only by a repeat load. It is consumed before
                // the per-id list is consulted, so a repeat of an id that is already allowed still
                // uses up one pending allowance.
                if (sAllowBitmapLoadedMultipleTimes > 0) {
                    sAllowBitmapLoadedMultipleTimes--;
                } else if (sAllowedBitmapResIds.get(resId) == null) {
                    // Used when the component has no scene, since the resource name can only be
                    // looked up through the scene's Context.
                    String resourceName = "Unknown";
                    if (component.getScene() != null) {
                        // Resources.getResourceName() throws Resources.NotFoundException for an id
                        // it does not know.
                        resourceName = component.getScene().getContext().
                                getResources().getResourceName(resId);
                    }

                    // With notify-only-once on, the first reported repeat load turns this check
                    // off.
                    if (sNotifyOnlyOnce) {
                        sDisableBitmapLoadedMultipleTimes = true;
                    }

                    // 0x%08X prints the id as eight upper-case hex digits, zero padded: 255
                    // becomes 0x000000FF.
                    forceWarn(""
                            + "An Image loaded the same bitmap twice using its Resource ID. The\n"
                            + "bitmap may be cached and reused by setting up a bitmap cache. Use\n"
                            + "Scene.setBitmapCache() to set it up, and\n"
                            + "Image.cacheBitmapIfNeeded() to cache the bitmap.\n"
                            + "Resource ID: %s (0x%08X)\n"
                            + getAncestryTree(component), resourceName, resId);
                }
            } else {
                // The bitmap hasn't been loaded before, add it to the list to test if it is
                // loaded again (and thus should be cached using the Scene bitmap cache)
                sLoadedBitmapResIds.put(resId, sBitmapMarker);
            }

        }
    }

    /**
     * Warnings related to the platform Flix is running on. These are related to
     * Android specifically.
     */
    public static class PlatformWarnings {

        // Settings that control if an entire warning class is disabled
        private static boolean sDisableAll;

        private static boolean sDisableReflectionAccessFailed;

        private static boolean sDisableResourceAccessFailed;

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableReflectionAccessFailed() {
            sDisableReflectionAccessFailed = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableResourceAccessFailed() {
            sDisableResourceAccessFailed = true;
        }

        /**
         * Access to a field, method or constructor using reflection has failed.
         * Possibly the internal structure of the target class has changed.
         */
        public static void reflectionAccessFailed() {
            if (sDisableReflectionAccessFailed || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableReflectionAccessFailed = true;
            }

            usageWarn(""
                    + "Access to a field, method or constructor using reflection\n"
                    + "failed. Perhaps the internal structure of the target class has\n"
                    + "been changed. Please investigate if something needs to be done to\n"
                    + "the affected Flix code in order to retain the same functionality\n"
                    + "as before.");
        }

        /**
         * Access to a resource using its name has failed. The resource has likely
         * been moved, renamed or removed.
         */
        public static void resourceAccessFailed() {
            if (sDisableResourceAccessFailed || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableResourceAccessFailed = true;
            }

            usageWarn("Access to a resource using its resource name failed. Perhaps\n"
                    + "the the resource has been moved, renamed or removed. Please\n"
                    + "investigate if something needs to be done to the affected Flix\n"
                    + "code in order to retain the same functionality as before.");
        }
    }

    /**
     * Warnings that occur when using the layout functionality of Flix, such as
     * the U class. They may in many cases be a result of faulty layouting.
     */
    public static class LayoutWarnings {

        // Settings that control if an entire warning class is disabled
        private static boolean sDisableAll;

        private static boolean sDisableUnitsNotInitialized;

        private static boolean sDisablePlaceBeforeAddingToParent;

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableUnitsNotInitialized() {
            sDisableUnitsNotInitialized = true;
        }

        /**
         * Disables this warning.
         */
        public static void disablePlaceBeforeAddingToParent() {
            sDisablePlaceBeforeAddingToParent = true;
        }

        /**
         * Some U-method has been called before setup() in U was performed.
         */
        public static void unitsNotInitialized() {
            if (sDisableUnitsNotInitialized || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableUnitsNotInitialized = true;
            }

            usageWarn(""
                    + "A method in U class was called before initializing it. Please call\n"
                    + "U.setup(context) before using any other method in U class.");
        }

        /**
         * Layout has been performed on a component that is not yet added to a
         * parent component. When it is later added to a parent, it will be moved
         * based on the position of its new parent.
         *
         * @param component that layout was performed on.
         */
        public static void placeBeforeAddingToParent(Component component) {
            if (sDisablePlaceBeforeAddingToParent || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisablePlaceBeforeAddingToParent = true;
            }

            usageWarn(""
                    + "Layout was performed on a component before adding it to another\n"
                    + "component. This may lead to confusion. When later adding the\n"
                    + "component to another, it will be moved based on its new parent's\n"
                    + "position. (If the component is placed against a future sibling,\n"
                    + "it shouldn't be any problem though.)\n"
                    + "Any unexpected placement of components may be an effect of this.\n"
                    + "If so, simply add the component to its designated parent before\n"
                    + "placing it.\n" + getAncestryTree(component));
        }
    }

    /**
     * Warnings related to scenes. Mainly advice on how to set scene parameters
     * that affect behavioral details for the scene.
     */
    public static class SceneWarnings {

        // Settings that control if an entire warning class is disabled
        private static boolean sDisableAll;

        private static boolean sDisableTouchEventNotConsumed;

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableTouchEventNotConsumed() {
            sDisableTouchEventNotConsumed = true;
        }

        /**
         * A touch event was not consumed by a scene. Thus following touch events
         * from this touch gesture will not be sent to the scene. But they will be
         * sent to views lying behind. If this behaviour is desired, then this warning
         * should be disabled using {@link SceneWarnings#disableTouchEventNotConsumed()}
         * or {@link #disableAll()}.
         *
         * To prevent this from happening, ensure that the view holding the scene has
         * one or more touchable components. Alternatively use
         * Scene.setConsumeTouchEvents(true), so that the Scene consumes
         * all touches preventing overlying views from getting them.
         */
        public static void touchEventNotConsumed(MotionEvent event) {
            if (sDisableTouchEventNotConsumed || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableTouchEventNotConsumed = true;
            }

            usageWarn(""
                    + "Touch event was not consumed by the scene. No further events\n"
                    + "from this touch gesture will be forwarded to the scene, since\n"
                    + "the view behind will consume them. If this is desired behavior,\n"
                    + "disable this warning. If not, please make sure that one of your\n"
                    + "touchable components consumes the event, or use\n"
                    + "Scene.setConsumeTouchEvents(true).\n"
                    + "Touch event: %s", event);
        }
    }

    /**
     * Warnings w.r.t. adding, removing and configuring components.
     *
     * Some warnings will occur while multithreading, to help investigate
     * and solve potential issues.
     */
    public static class ComponentWarnings {

        private static boolean sDisableAll;

        private static boolean sDisableIllegalValue;

        private static boolean sDisableIllegalAccess;

        private static boolean sDisableIllegalHierarchyModification;

        private static boolean sDisableNotAnAncestor;

        private static boolean sDisableUsingFindInBackgroundThread;

        private static boolean sDisableBackgroundAlphaColorZero;

        private static boolean sDisableClippingNotSupportedIn3d;

        private static boolean sDisableScalingChildrenNotSupportedIn3d;

        private static boolean sDisableProjectionShouldBe3d;

        private static boolean sDisableDrawNull;

        private static boolean sDisableHasNoScreenBounds;

        private static boolean sDisableIntegerProvidedToResourceId;

        private static boolean sDisableSetSizeToFitInvalid;

        private static boolean sDisableViewWrappersRootNotSetup;

        private static boolean sDisableBitmapCacheNotSetUp;

        // Counters that temporarily allow otherwise warned-about actions.
        private static int sAllowIllegalAccess;

        private static int sAllowUsingFindInBackgroundThread;

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableIllegalValue() {
            sDisableIllegalValue = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableIllegalAccess() {
            sDisableIllegalAccess = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableIllegalHierarchyModification() {
            sDisableIllegalHierarchyModification = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableNotAnAncestor(Component ancestor, Component component) {
            sDisableNotAnAncestor = true;
        }

        /**
         * Disables warning to not use find*() from background threads.
         */
        public static void disableUsingFindInBackgroundThread() {
            sDisableUsingFindInBackgroundThread = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableBackgroundAlphaColorZero() {
            sDisableBackgroundAlphaColorZero = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableClippingNotSupportedIn3d() {
            sDisableClippingNotSupportedIn3d = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableScalingChildrenNotSupportedIn3d() {
            sDisableScalingChildrenNotSupportedIn3d = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableProjectionShouldBe3d() {
            sDisableProjectionShouldBe3d = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableDrawNull() {
            sDisableDrawNull = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableHasNoScreenBounds() {
            sDisableHasNoScreenBounds = true;
        }

        /**
         * Ignores integers provided to a method that expects a resource id.
         */
        public static void disableIntegerProvidedToResourceId() {
            sDisableIntegerProvidedToResourceId = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableViewWrappersRootNotSetUp() {
            sDisableViewWrappersRootNotSetup = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableBitmapCacheNotSetUp() {
            sDisableBitmapCacheNotSetUp = true;
        }

        /**
         * Calls add up: each one excuses one background-thread find on a component in a scene.
         */
        public static void allowUsingFindInBackgroundThread() {
            sAllowUsingFindInBackgroundThread++;
        }

        public static void assertLegalValue(Component c, float value) {
            checkLegalValue(c, value);
        }

        /**
         * Each value is checked on its own, so two bad values give two warnings.
         */
        public static void assertLegalValues(Component c, float value0, float value1) {
            checkLegalValue(c, value0);
            checkLegalValue(c, value1);
        }

        public static void assertLegalValues(Component c, float value0,
                float value1, float value2) {
            checkLegalValue(c, value0);
            checkLegalValue(c, value1);
            checkLegalValue(c, value2);
        }

        public static void assertLegalValues(Component c, float value0,
                float value1, float value2, float value3) {
            checkLegalValue(c, value0);
            checkLegalValue(c, value1);
            checkLegalValue(c, value2);
            checkLegalValue(c, value3);
        }

        /**
         * Flags NaN and anything outside the open range -1e7..1e7. NaN needs its own test because
         * every comparison with NaN is false, while infinities fall outside the bounds and are
         * caught by the comparisons. Exactly 1.0E7 passes, and 1.0000001E7 is flagged.
         */
        private static void checkLegalValue(Component c, float value) {
            // Ensure valid float values
            if (value > 10000000.0f || value < -10000000.0f || Float.isNaN(value)) {
                illegalValue(c, value);
            }
        }

        private static void illegalValue(Component c, float value) {
            // Not subject to notify-only-once: every illegal value that gets past the flags is
            // reported.
            if (sDisableIllegalValue || sDisableAll
                    || !sEnabled) {
                return;
            }

            usageWarn(2, ""
                    + "A component has set an illegal value '%s'.\n"
                    + "Components may be drawn in unexpected places, or drawing could\n"
                    + "stop completely due to Canvas transforms failing, and not being\n"
                    + "able to recover.\n" + getAncestryTree(c),
                    value);
        }

        /**
         * This is a counter rather than a flag, so nested allow/disallow pairs work.
         * assertLegalAccess() treats any value <= 0 as not allowed.
         */
        public static void allowIllegalAccess() {
            sAllowIllegalAccess++;
        }

        public static void disallowIllegalAccess() {
            sAllowIllegalAccess--;
        }

        public static void assertLegalAccess(Component c) {
            if (sDisableIllegalAccess || sDisableAll
                    || !sEnabled) {
                return;
            }

            // Warns only when all three hold: no allowance is active, the component is in a scene,
            // and the current thread is not the main thread. Looper.myLooper() returns null on a
            // thread without a looper, which also counts as a background thread. Not subject to
            // notify-only-once.
            if ((sAllowIllegalAccess <= 0) && (c.isAddedToScene())
                    && (Looper.myLooper() != Looper.getMainLooper())) {
                illegalAccess(c);
            }
        }

        /**
         * Reached only after assertLegalAccess() has passed the disable flags, the allowance
         * counter and the thread check.
         */
        private static void illegalAccess(Component c) {
            usageWarn(2, ""
                    + "Modifying a component on a background thread is not allowed if\n"
                    + "the component is attached to scene. It will likely cause errors\n"
                    + "while rendering and traversing the scene graph.\n"
                    + getAncestryTree(c));
        }

        public static void assertLegalHierarchyModification(Component c) {
            if (sDisableIllegalHierarchyModification || sDisableAll
                    || !sEnabled) {
                return;
            }

            // Components outside a scene may be changed from any thread.
            if (c.isAddedToScene()) {
                boolean wrongThread = Looper.myLooper() != Looper.getMainLooper();
                // getScene() is checked for null before asking whether the scene is drawing.
                boolean drawing = (c.getScene() != null && c.getScene().isDrawingScene());
                // Both conditions are passed on, so a background-thread change made while drawing
                // yields two warnings.
                if (wrongThread || drawing) {
                    illegalHierarchyModification(c, wrongThread, drawing);
                }
            }
        }

        /**
         * Consults no disable flag and not sEnabled. Calling it directly bypasses the gating done
         * in assertLegalHierarchyModification().
         */
        public static void illegalHierarchyModification(
                Component c, boolean wrongThread, boolean drawing) {
            if (wrongThread) {
                usageWarn("Modifying component hierarchy in background threads is not\n"
                        + "allowed, if the component is attached to scene. It will\n"
                        + "likely cause errors while rendering and traversing the scene\n"
                        + "graph.\n"
                        + getAncestryTree(c));
            }
            if (drawing) {
                usageWarn("Modifying component hierarchy while drawing the scene is\n"
                        + "not allowed, if the component is attached to scene.\n"
                        + getAncestryTree(c));
            }
        }

        public static void notAnAncestor(Component ancestor, Component c) {
            if (sDisableNotAnAncestor || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableNotAnAncestor = true;
            }

            usageWarn(""
                    + "The given component needs to be an ancestor of this component,\n"
                    + "but it isn't. Any returned value is likely to be wrong.\n"
                    + "Not an ancestor: %s\n"
                    + getAncestryTree(c), ancestor);
        }

        public static void usingFindInBackgroundThread(Component c) {
            if (sDisableUsingFindInBackgroundThread || sDisableAll
                    || !sEnabled) {
                return;
            }

            // The allowance is consumed only by a find that would otherwise warn. Main-thread
            // finds and finds on components outside a scene leave it untouched. Not subject to
            // notify-only-once.
            if (c.isAddedToScene() && Looper.myLooper() != Looper.getMainLooper()) {
                if (sAllowUsingFindInBackgroundThread > 0) {
                    sAllowUsingFindInBackgroundThread--;
                } else {
                    usageWarn("Finding components in background threads may be dangerous.\n"
                            + "If an orientation change is made, the scene will be destroyed\n"
                            + "and no components will be found. Try finding and storing the\n"
                            + "component before entering background thread, either in a\n"
                            + "local final variable, or a member variable. Or ensure that\n"
                            + "the code can handle a null result.\n"
                            + getAncestryTree(c));
                }
            }
        }

        public static void backgroundColorAlphaZero(
                Component c, int backgroundColor) {
            if (sDisableBackgroundAlphaColorZero || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableBackgroundAlphaColorZero = true;
            }

            // 0x%08X keeps leading zeros, so a color with zero alpha, such as 0x00FF0000, shows
            // its empty alpha byte.
            usageWarn(""
                    + "Component background color '0x%08X' was set, with zero alpha.\n"
                    + "It will not be rendered. Don't forget to include the alpha\n"
                    + "component in 0xAARRGGBB when setting a background color.\n"
                    + getAncestryTree(c), backgroundColor);
        }

        public static void clippingNotSupportedIn3d(Component c) {
            if (sDisableClippingNotSupportedIn3d || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableClippingNotSupportedIn3d = true;
            }

            usageWarn(""
                    + "Clipping is enabled for this component, and it's currently drawn\n"
                    + "in 3D, either because an ancestor or itself has enabled\n"
                    + "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n"
                    + "workaround if an ancestor has enabled 3D projection. Set the\n"
                    + "projection of this component or its parent to PROJECTION_2D.\n"
                    + "This allows clipping to work correctly, even if we are rotated\n"
                    + "in 3D.\n"
                    + getAncestryTree(c));
        }

        public static void scalingChildrenNotSupportedIn3d(Component c) {
            if (sDisableScalingChildrenNotSupportedIn3d || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableScalingChildrenNotSupportedIn3d = true;
            }

            usageWarn(""
                    + "Scaling is enabled for this component and its children. It's\n"
                    + "currently drawn in 3D, either because an ancestor or itself has\n"
                    + "enabled PROJECTION_3D. Scaling cannot be propagated to children\n"
                    + "when 3D projection is enabled, so this component's children will\n"
                    + "not be automatically scaled with this component.\n"
                    + getAncestryTree(c));
        }

        public static void projectionShouldBe3d(Component c) {
            if (sDisableProjectionShouldBe3d || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableProjectionShouldBe3d = true;
            }

            usageWarn(""
                    + "This component is moved or rotated in 3D (moved in Z or rotated\n"
                    + "around X or Y axes), but it is currently drawn in 2D. Set this\n"
                    + "component's or an ancestor's projection to PROJECTION_3D in order\n"
                    + "to see the effects of 3D transformations on the component.\n"
                    + getAncestryTree(c));
        }

        public static void drawNull(Component c) {
            if (sDisableDrawNull || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableDrawNull = true;
            }

            usageWarn(""
                    + "Component was drawn, but it's invisible because it doesn't have\n"
                    + "any data to draw (i.e. a bitmap or text was null or had no size).\n"
                    + "It is bad practice to have a component which is visible but has\n"
                    + "no data, and it may impact performance.\n"
                    + getAncestryTree(c));
        }

        public static void hasNoScreenBounds(Component c) {
            if (sDisableHasNoScreenBounds || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableHasNoScreenBounds = true;
            }

            usageWarn(""
                    + "This call requires that the component has been drawn, and its\n"
                    + "screen bounds have been calculated. This component doesn't have\n"
                    + "any screen bounds yet, and any returned result will be invalid\n"
                    + getAncestryTree(c));
        }

        public static void integerProvidedToResourceId(
                Component c, int resourceId) {
            if (sDisableIntegerProvidedToResourceId || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableIntegerProvidedToResourceId = true;
            }

            usageWarn(""
                    + "An integer was provided to a method that expects an Android\n"
                    + "Resource ID. Android did not recognize this integer as a Resource\n"
                    + "ID, and there is another method with the same name that takes a\n"
                    + "string parameter. Perhaps the integer should be converted using\n"
                    + "String.valueOf(integer) before calling the method?\n"
                    + "Integer: %s\n"
                    + getAncestryTree(c), resourceId);
        }

        public static void setSizeToFitInvalid(Component c) {
            if (sDisableSetSizeToFitInvalid || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableSetSizeToFitInvalid = true;
            }

            usageWarn(""
                    + "A component that setSizeToFit() was called on,\n"
                    + "had an invalid size (%s x %s px). Width and height will be equal.\n"
                    + getAncestryTree(c), c.getWidth(), c.getHeight());
        }

        public static void viewWrappersRootNotSetUp(Component c) {
            if (sDisableViewWrappersRootNotSetup || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableViewWrappersRootNotSetup = true;
            }

            usageWarn(""
                    + "A ViewWrapper was added to scene, but the ViewWrapperRoot has\n"
                    + "not been set up. This means that the View within the ViewWrapper\n"
                    + "will not get any updates or invalidates (because it's not\n"
                    + "connected to the Android view hierarchy).\n"
                    + "For static views, whose content does not change, this normally\n"
                    + "doesn't matter. But if your view needs to get updates, call\n"
                    + "FlixView.setupViewWrappers() before creating any wrappers.\n"
                    + getAncestryTree(c));
        }

        public static void bitmapCacheNotSetUp(Component c) {
            if (sDisableBitmapCacheNotSetUp || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableBitmapCacheNotSetUp = true;
            }

            usageWarn("A component tried to cache a bitmap, but the bitmap cache has not\n"
                    + "been set up. Use Scene.setBitmapCache() to set it up.\n"
                    + getAncestryTree(c));
        }
    }

    /**
     *  Warnings concerned with usage issues. Usage warnings are generally
     *  less dangerous than errors, but can cause issues.
     */
    public static class UsageWarnings {

        private static boolean sDisableAll;

        private static boolean sDisableRunFromMainThread;

        /**
         * Disables all warnings of this type.
         */
        public static void disableAll() {
            sDisableAll = true;
        }

        /**
         * Disables this warning.
         */
        public static void disableRunFromMainThread() {
            sDisableRunFromMainThread = true;
        }

        /**
         * Warns that a certain piece of code has to be run from the main thread.
         */
        public static void runFromMainThread() {
            if (sDisableRunFromMainThread || sDisableAll
                    || !sEnabled) {
                return;
            }

            if (sNotifyOnlyOnce) {
                sDisableRunFromMainThread = true;
            }

            forceWarn(""
                    + "This code needs to be run on the main thread. This can be achieved\n"
                    + "by posting the code using Scene.postTask(), or Handler.post() or\n"
                    + "Activity.runOnUiThread().");
        }
    }
}
