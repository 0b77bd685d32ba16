package com.velnenor.flix.debug;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extended log class.
 */
public class Logx {
    static boolean sLoggingEnabled;
    static int sLoggingLevel;
    static String sLogTag;
    static String sPrefix;
    static boolean sShowThreadName;
    static boolean sShowMethodName;
    static boolean sClickable;
    static boolean sFastLogging;
    static List<String> sIncludedLogs;
    static List<String> sExcludedLogs;

    /**
     * CopyOnWriteArrayList lets handlers be added or removed from any thread while another thread
     * iterates over them. Each iteration sees a fixed snapshot.
     */
    static List<Thread.UncaughtExceptionHandler> sExceptionHandlers =
            new CopyOnWriteArrayList<>();

    /**
     * Lower numbers are more severe. isLogAllowed passes a level when it is at or below
     * sLoggingLevel.
     */
    public static final int LEVEL_ERROR = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_VERBOSE = 4;

    /**
     * The list is created on first use, and duplicates are kept. Exclusions are consulted only
     * while no inclusion has been added; see log(int, String, Throwable).
     */
    public static void excludeLogsContaining(String exclude) {
        if (sExcludedLogs == null) {
            sExcludedLogs = new ArrayList<>();
        }
        sExcludedLogs.add(exclude);
    }

    public static void excludeLogsContaining(String... excludes) {
        if (sExcludedLogs == null) {
            sExcludedLogs = new ArrayList<>();
        }
        sExcludedLogs.addAll(Arrays.asList(excludes));
    }

    /**
     * Once any inclusion exists, only messages containing at least one included substring are
     * logged, and the exclusion list is ignored.
     */
    public static void includeLogsContaining(String include) {
        if (sIncludedLogs == null) {
            sIncludedLogs = new ArrayList<>();
        }
        sIncludedLogs.add(include);
    }

    public static void includeLogsContaining(String... includes) {
        if (sIncludedLogs == null) {
            sIncludedLogs = new ArrayList<>();
        }
        sIncludedLogs.addAll(Arrays.asList(includes));
    }
    static {
        // Defaults are every level up to VERBOSE (4), tag "Logx", prefix "#### ", and thread and
        // method names shown.
        setLoggingEnabled(true);
        setLoggingLevel(LEVEL_VERBOSE);
        setLogTag(Logx.class.getSimpleName());
        setPrefix("####");
        setShowThreadName(true);
        setShowMethodName(true);
        setClickable(false);
        setFastLogging(false);
    }

    /**
     * Turn logging off or on.
     * <p>
     * If logging is on, the logging level defines which logs that are actually sent. Default is on.
     *
     * @param enabled true to enable logging, false to disable logging.
     */
    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    /**
     * Set the logging level.
     * <p>
     * The logging level defines the log level that will pass logging. All log levels up to and
     * including the level itself will be logged. F.ex: WARNING level will also log ERROR.
     *
     * @param level one of {@link Logx#LEVEL_ERROR}, {@link #LEVEL_WARNING},
     *              {@link Logx#LEVEL_INFO}, {@link Logx#LEVEL_DEBUG}, {@link Logx#LEVEL_VERBOSE}.
     */
    public static void setLoggingLevel(int level) {
        sLoggingLevel = level;
    }

    /**
     * Set the tag for the logs.
     *
     * @param tag the log tag that should be used
     */
    public static void setLogTag(String tag) {
        sLogTag = tag;
    }

    /**
     * Set the prefix for all log lines.
     *
     * @param prefix the prefix for all log lines
     */
    public static void setPrefix(String prefix) {
        // The stored prefix carries its separating space, or is "" for null or empty input. So
        // sPrefix is never null after the static initializer, and formatMessage can test its
        // length directly. Example: "####" is stored as "#### ".
        sPrefix = prefix == null || prefix.length() == 0 ? "" : prefix + " ";
    }

    /**
     * Turn on or off fast logging.
     * <p>
     * If fast logging is enabled thread, method, line and class names will not be added to log
     * messages. This will increase the performance some.
     *
     * @param enabled true to enable fast logging, false to disable it.
     */
    public static void setFastLogging(boolean enabled) {
        sFastLogging = enabled;
    }

    /**
     * Turn on or off thread name logging.
     *
     * @param show true to enable thread names in logs, false to disable it.
     */
    public static void setShowThreadName(boolean show) {
        sShowThreadName = show;
    }

    /**
     * Turn on or off method name logging.
     *
     * @param show true to enable method names in logs, false to disable it.
     */
    public static void setShowMethodName(boolean show) {
        sShowMethodName = show;
    }

    /**
     * Turn on or off clickable links to the source code.
     *
     * @param clickable true to enable clickable links in logs, false to disable it.
     */
    public static void setClickable(boolean clickable) {
        sClickable = clickable;
    }

    public static void setupCrashLogging() {
    }

    /**
     * Add an exception handler.
     *
     * @param eh the exception handler to add.
     */
    public static void addExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        sExceptionHandlers.add(eh);
    }

    /**
     * Remove an exception handler.
     *
     * @param eh the exception handler to be removed
     */
    public static void removeExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        sExceptionHandlers.remove(eh);
    }

    /**
     * Clear all exception handlers.
     */
    public static void clearExceptionHandlers() {
        sExceptionHandlers.clear();
    }

    /**
     * Builds the final line in this order: prefix, then "[thread] Class.method()", then ": " and
     * the message, then optionally a source link. callerStackDepth indexes the stack of a
     * Throwable created here, so 0 is formatMessage itself. The value must count every frame up to
     * the logging call site.
     */
    static String formatMessage(String msg, int callerStackDepth, boolean displaySource) {
        if (sFastLogging) {
            // Just add the prefix if it exists, in order to improve performance.
            if (sPrefix != null && sPrefix.length() != 0) {
                msg = sPrefix + msg;
            }
        } else {
            // Show as much error info as possible.
            StringBuilder buf = new StringBuilder();

            // Each continuation line of a multi-line message also gets the prefix, so with the
            // default prefix "a\nb" becomes "#### a\n#### b".
            if (sPrefix.length() != 0) {
                // Add prefix record before the message
                buf.append(sPrefix);
                // Add prefix to the lines after the first line as well.
                msg = msg.replace("\n", "\n" + sPrefix);
            }

            if (displaySource) {
                StackTraceElement stackTraceElement = null;

                // The stack is captured only when a method name or a source link needs it.
                boolean displayMethodName = sShowMethodName || sClickable;

                if (displayMethodName) {
                    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
                    stackTraceElement = stackTrace[callerStackDepth];
                }

                // With neither thread nor method shown, this falls through to plain prefix plus
                // message.
                if (displayMethodName || sShowThreadName) {
                    // Add thread record before method record
                    if (sShowThreadName) {
                        buf.append("[").append(Thread.currentThread().getName()).append("] ");
                    }

                    // Add method record value before the message
                    if (sShowMethodName) {
                        // stackTraceElement is set here, because sShowMethodName makes
                        // displayMethodName true.
                        String className = stackTraceElement.getClassName();
                        // Keeps the simple class name, so "com.a.Foo" gives "Foo". A name without
                        // a package gives lastIndexOf -1 and keeps the whole name. Nested classes
                        // keep their "$" part.
                        buf.append(className.substring(className.lastIndexOf('.') + 1))
                                .append(".");

                        buf.append(stackTraceElement.getMethodName()).append("()");
                    }

                    // Chop off trailing space
                    int bufLen = buf.length();

                    // A thread record without a method record ends in a space. That space is
                    // dropped so the result reads "[main]: msg" rather than "[main] : msg".
                    if (bufLen > 0 && buf.charAt(bufLen - 1) == ' ') {
                        buf.setLength(bufLen - 1);
                    }

                    buf.append(": ");
                    buf.append(msg);

                    // The link is written in stack-trace line form, "at
                    // pkg.Class.method(File.java:42)", which log viewers commonly render as a link
                    // to the source.
                    if (sClickable) {
                        // Pad message with a suitable number of spaces
                        int nbrOfTrailingSpaces = Math.max(4, CLICKABLE_SPACING.length()
                                - buf.length());
                        // Pads so the link starts at the column given by CLICKABLE_SPACING's
                        // length. When the text is already longer, exactly 4 spaces are used.
                        buf.append(CLICKABLE_SPACING, 0, nbrOfTrailingSpaces);
                        // Finally add clickable entity
                        buf.append(" at ").append(stackTraceElement.getClassName() + "."
                                + stackTraceElement.getMethodName() + "("
                                + stackTraceElement.getFileName() + ":"
                                + stackTraceElement.getLineNumber()).append(")");
                    }
                    // Returns here whenever a source record was added; the fallback below runs
                    // only without one.
                    return buf.toString();
                }
            }
            msg = buf.append(msg).toString();
        }
        return msg;
    }

    /**
     * Its length is the padding target used when sClickable is on. It must stay at least 4
     * characters long.
     */
    static final String CLICKABLE_SPACING = "                                                                                                                                                              ";

    static String toStringSafe(Object obj) {
        return obj != null ? obj.toString() : "null";
    }

    /**
     * Joins the elements with ", ", and a null element prints "null". Expects at least one
     * element. Example: {1, "a", null} gives "1, a, null".
     */
    static String arrayToString(Object[] objs) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < objs.length - 1; i++) {
            sb.append(objs[i]).append(", ");
        }

        sb.append(objs[objs.length - 1]);

        return sb.toString();
    }

    /**
     * Logging methods with short names.
     */
    public static class Short {

        public static void e() {
        }

        public static void e(String msg) {
        }

        public static void e(Throwable t) {
        }

        public static void e(Object msg) {
        }

        public static void e(Object... objs) {
        }

        public static void e(String msg, Throwable t) {
        }

        public static void w() {
        }

        public static void w(String msg) {
        }

        public static void w(Object msg) {
        }

        public static void w(Object... objs) {
        }

        public static void w(Throwable t) {
        }

        public static void w(String msg, Throwable t) {
        }

        public static void i() {
        }

        public static void i(String msg) {
        }

        public static void i(Throwable t) {
        }

        public static void i(Object msg) {
        }

        public static void i(Object... objs) {
        }

        public static void d() {
        }

        public static void d(String msg) {
        }

        public static void d(Object msg) {
        }

        public static void d(Object... objs) {
        }

        public static void d(Throwable t) {
        }

        public static void v() {
        }

        public static void v(String msg) {
        }

        public static void v(Throwable t) {
        }

        public static void v(Object msg) {
        }

        public static void v(Object... objs) {
        }
    }

    public static void e() {
    }

    public static void e(String msg) {
    }

    public static void e(Throwable t) {
        Short.e(t);
    }

    public static void e(Object msg) {
    }

    public static void e(Object... objs) {
    }

    public static void w() {
    }

    public static void w(String msg) {
    }

    public static void w(Object msg) {
    }

    public static void w(Object... objs) {
    }

    public static void w(Throwable t) {
        Short.w(t);
    }

    public static void i() {
    }

    public static void i(String msg) {
    }

    public static void i(Object msg) {
    }

    public static void i(Object... objs) {
    }

    public static void i(Throwable t) {
        Short.i(t);
    }

    public static void d() {
    }

    public static void d(String msg) {
    }

    public static void d(Object msg) {
    }

    public static void d(Object... objs) {
    }

    public static void d(Throwable t) {
        Short.d(t);
    }

    public static void v() {
    }

    public static void v(String msg) {
    }

    public static void v(Object msg) {
    }

    public static void v(Throwable t) {
        Short.v(t);
    }

    public static void v(Object... objs) {
    }

    static String buildStackTrace(Throwable ex, String prefix) {
        StringBuilder buf = new StringBuilder();
        // The header line uses the caller's prefix. Frame lines use sPrefix plus one more space,
        // so with the default prefix each frame starts "####  \tat".
        buf.append(prefix).append(ex.toString()).append("\n");
        return appendStackTrace(buf, ex, sPrefix + " ", null).toString();
    }

    /**
     * Appends one line per frame, then recurses into the cause chain, writing "Caused by:" and
     * that cause's frames in full each time. Returns the same buffer it was given.
     */
    static CharSequence appendStackTrace(StringBuilder buf, Throwable t, String prefix,
            StackTraceElement[] parentStack) {
        StackTraceElement[] stack = t.getStackTrace();
        if (stack != null) {
            final int nbrOfElements = stack.length;
            for (int i = 0; i < nbrOfElements; i++) {
                buf.append(prefix).append("\tat ").append(stack[i].toString()).append("\n");
            }
        }
        // Add cause stack trace (this will be recursive).
        Throwable cause = t.getCause();
        if (cause != null) {
            buf.append(prefix).append("Caused by: ").append(cause.toString()).append("\n");
            appendStackTrace(buf, cause, prefix, stack);
        }
        return buf;
    }

    static boolean isLogAllowed(int level) {
        // All three must hold: the global debug flag from FlixConfiguration, the enabled flag, and
        // the level. Example: with WARNING (1) set, ERROR and WARNING pass but INFO (2) does not.
        return FlixConfiguration.sDebugEnabled && sLoggingEnabled && sLoggingLevel >= level;
    }

    /**
     * msg must be non-null, because the filters call contains on it. Matching is by case-sensitive
     * substring.
     */
    static void log(int level, String msg, Throwable t) {
        boolean filterOk = true;
        if (sIncludedLogs != null) {
            filterOk = false;
            for (int i = 0, size = sIncludedLogs.size(); i < size; i++) {
                String include = sIncludedLogs.get(i);
                if (msg.contains(include)) {
                    filterOk = true;
                    break;
                }
            }
        } else if (sExcludedLogs != null) {
            for (int i = 0, size = sExcludedLogs.size(); i < size; i++) {
                String exclude = sExcludedLogs.get(i);
                if (msg.contains(exclude)) {
                    filterOk = false;
                    break;
                }
            }
        }

        if (filterOk) {
            // Levels outside 0 to 4 fall through the switch and produce no output.
            switch (level) {
                case LEVEL_ERROR:
                    if (t != null) {
                        Log.e(sLogTag, msg, t);
                    } else {
                        Log.e(sLogTag, msg);
                    }
                    break;

                case LEVEL_WARNING:
                    if (t != null) {
                        Log.w(sLogTag, msg, t);
                    } else {
                        Log.w(sLogTag, msg);
                    }
                    break;

                case LEVEL_INFO:
                    if (t != null) {
                        Log.i(sLogTag, msg, t);
                    } else {
                        Log.i(sLogTag, msg);
                    }
                    break;

                case LEVEL_DEBUG:
                    if (t != null) {
                        Log.d(sLogTag, msg, t);
                    } else {
                        Log.d(sLogTag, msg);
                    }
                    break;

                case LEVEL_VERBOSE:
                    if (t != null) {
                        Log.v(sLogTag, msg, t);
                    } else {
                        Log.v(sLogTag, msg);
                    }
                    break;
            }
        }
    }

}
