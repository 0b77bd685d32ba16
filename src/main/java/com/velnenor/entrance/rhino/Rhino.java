/*
 * Decides whether a notification should be shown by evaluating its script in a Rhino context that
 * has only the safe standard objects plus the EntranceBridge class. The script's global
 * shouldNotify function, if present, replaces the default gate of "allowed in settings and not yet
 * shown". Its shouldShow function then gives the final answer. Any exception yields false, and the
 * Rhino context is always exited.
 */
package com.velnenor.entrance.rhino;

import android.content.Context;
import android.os.Looper;

import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.settings.EntrancePreferences;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Rhino {

    private static final String LOG_TAG = Rhino.class.getSimpleName();

    public static boolean executeScript(String script, String notificationId, Context context) {
        boolean show = false;

        try {
            // Looper.prepare throws if the thread already has a looper, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
            // Level -1 runs scripts in interpreted mode instead of generating JVM bytecode.
            ctx.setOptimizationLevel(-1);

            Scriptable scope = ctx.initSafeStandardObjects();
            // Registers EntranceBridge in the scope under its class name "Entrance" so the script
            // can call its static functions.
            ScriptableObject.defineClass(scope, EntranceBridge.class, false, true);

            // Set before evaluation because the bridge's static functions read this context.
            EntranceBridge.setContext(context);
            ctx.evaluateString(scope, script, "JavaScript", 1, null);

            boolean notificationAllowedInSettings = EntrancePreferences.allowNotifications();
            boolean alreadyShown = DataSources.localStorage(context).isNotificationShown(notificationId);
            boolean notify = notificationAllowedInSettings && !alreadyShown;

            Object notifyCallback = scope.get("shouldNotify", scope);
            // When shouldNotify exists, its result fully replaces the default, so it can allow a
            // notification that the settings or shown-state would have blocked.
            if (notifyCallback instanceof Function) {
                Function notifyCallbackFunction = (Function) notifyCallback;
                Object[] args = {};
                Object result = notifyCallbackFunction.call(ctx, scope, scope, args);
                notify = org.mozilla.javascript.Context.toBoolean(result);
            }

            if (notify) {
                // shouldShow is only consulted when notify is true; if it is missing or not a
                // function, show stays false.
                Object displayCallback = scope.get("shouldShow", scope);
                if (displayCallback instanceof Function) {
                    Function displayCallbackFunction = (Function) displayCallback;
                    Object[] args = {};
                    Object result = displayCallbackFunction.call(ctx, scope, scope, args);
                    show = org.mozilla.javascript.Context.toBoolean(result);
                }
            }
        } catch (Exception ignore) {
            // Script errors mean the notification is not shown
        } finally {
            org.mozilla.javascript.Context.exit();
        }

        return show;
    }
}
