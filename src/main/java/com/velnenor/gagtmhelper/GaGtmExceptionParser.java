package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Reports uncaught exceptions as GA exception events, described by the exception's class, its
 * message and the first stack frame in the app's own code.
 */
public final class GaGtmExceptionParser {

    private GaGtmExceptionParser() {
    }

    /**
     * Puts a handler in front of the current default uncaught-exception handler; the exception is
     * then passed on to it.
     */
    public static void enableExceptionParsing(Context context) {
        final String packageName = context.getPackageName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    GaGtmUtils.getInstance().pushException(getDescription(packageName, thread, ex));
                } catch (RuntimeException e) {
                    GaGtmLog.w("Cannot report exception: " + e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    static String getDescription(String packageName, Thread thread, Throwable ex) {
        Throwable cause = ex;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            sb.append(" (").append(cause.getMessage()).append(')');
        }
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement frame = trace.length > 0 ? trace[0] : null;
        for (StackTraceElement element : trace) {
            if (element.getClassName().startsWith(packageName)) {
                frame = element;
                break;
            }
        }
        if (frame != null) {
            sb.append(" @").append(frame.getClassName()).append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
        }
        sb.append(" {").append(thread.getName()).append('}');
        return sb.toString();
    }
}
