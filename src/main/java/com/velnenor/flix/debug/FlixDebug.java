package com.velnenor.flix.debug;

import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;

/**
 * A class providing useful debug features.
 */
public class FlixDebug {

    private static final String NO_MESSAGE = "";

    /**
     * Static state shared by every caller without locking, so timing helpers belong on a single
     * thread.
     */
    private static ArrayList<Timing> sTimingStack = new ArrayList<FlixDebug.Timing>();
    private static StringBuffer sBuf = new StringBuffer();

    private static String sCurrentQuickTiming;
    private static boolean sTimingStartMessages = true;
    private static boolean sLogTimingCompleteStack = false;

    private FlixDebug() {
    }

    public static void printStackTrace() {
        printStackTrace(null, 1, 0);
    }

    public static void printStackTrace(String title) {
        printStackTrace(title, 1, 0);
    }

    public static void printStackTrace(int stackTraceLength) {
        printStackTrace(null, 1, stackTraceLength);
    }

    public static void printStackTrace(int stackTraceStart, int stackTraceLength) {
        printStackTrace(null, stackTraceStart, stackTraceLength);
    }

    public static void printStackTrace(String title, int stackTraceLength) {
        printStackTrace(title, 1, stackTraceLength);
    }

    public static void printStackTrace(String title, int stackTraceStart, int stackTraceLength) {
        // The +1 skips this method's own frame. Overloads pass 1, which also skips themselves, so
        // printStackTrace() starts at its caller, index 2.
        stackTraceStart = stackTraceStart + 1;
        if (title != null) {
            Logx.i("Thread " + Thread.currentThread().getName() + ": " + title);
        }
        Exception exception = new Exception();
        StackTraceElement trace[] = exception.getStackTrace();
        if (stackTraceLength > 0) {
            // Length counts from the start: start 2 and length 3 print indices 2 to 4. A length of
            // 0 or less prints to the end.
            stackTraceLength = Math.min(stackTraceStart + stackTraceLength, trace.length);
        } else {
            stackTraceLength = trace.length;
        }
        for (int j = stackTraceStart; j < stackTraceLength; j++) {
            Logx.i("\tat " + trace[j]);
        }
        Logx.i();
    }

    /** Always throws, since task origin tracing is not enabled.
     * @param scheduler the scheduler whose task origins would be printed
     */
    public static void printTaskOrigins(Scheduler scheduler) {
        // Always throws, whatever the scheduler.
        throw new RuntimeException("Task origins tracing must be enabled. Use Scheduler.setDebugTaskOrigins()");
    }

    /**
     * Passes an exception to the default uncaught exception handler, you can use it to track dangerous situations.
     * @param message Use it to determine what dangerous thing happened.
     */
    public static void forceException(String message) {
        Exception exception = new Exception("[" + Thread.currentThread().getName() + "] " + message);
        // The exception is never thrown here. It goes straight to the default handler, which needs
        // to be installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
    }

    /** Set if timing operations should log timing start messages.
     * @param start if timing operations should log timing start messages
     */
    public static void setTimingStartMessages(boolean start) {
        sTimingStartMessages = start;
    }

    /** Starts a quick timing, stopping any quick timing already running.
     * @param message the section name.
     * @see FlixDebug#startTiming(String)
     */
    public static void timing(String message) {
        // Quick timings never nest: starting one stops the one already running.
        if (sCurrentQuickTiming != null) {
            timing();
        }
        sCurrentQuickTiming = message;
        startTiming(message);
    }

    /** Stops the current quick timing.
     * @see FlixDebug#stopTiming()
     */
    public static void timing() {
        sCurrentQuickTiming = null;
        stopTiming();
    }

    public static void startTiming() {
    }

    public static void startTiming(String message) {
    }

    public static long stopTiming(String message) {
        return 0;
    }

    public static long stopTiming() {
        return 0;
    }

    public static void clearTimings() {
    }

    private static String createMessageStackString(String message) {
        String messageStackString;
        // A stack of "frame" and "draw" with message "text" gives "frame:   draw:   text:   ". The
        // shared sBuf is reused for each call.
        if (sLogTimingCompleteStack && !sTimingStack.isEmpty()) {
            sBuf.setLength(0);
            int size = sTimingStack.size();
            for (int i = 0; i < size; i++) {
                sBuf.append(sTimingStack.get(i).message).append(":   ");
            }
            sBuf.append(message).append(":   ");
            messageStackString = sBuf.toString();
        } else {
            messageStackString = message + ":   ";
        }
        return messageStackString;
    }

    protected static class Timing {
        String message;
        long startTime;
        long startTimeThread;

        public Timing(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getStartTimeThread() {
            return startTimeThread;
        }
    }
}
