/*
 * Turns intent records into Android intents and only lets them out through a fixed allow list.
 * getResolvableIntent builds each candidate with createIntent and keeps the first one the package
 * manager can resolve to an activity. If none resolves, it falls back to the legacy record without
 * a resolve check. It returns the result only if a WhiteIntent entry matches its package and
 * action. The allow list and the package manager are static and are filled at class initialization
 * from the application context, so that context must exist before the class is first used.
 */
package com.velnenor.entrance.sdk.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.sdk.data.Extra;
import com.velnenor.entrance.sdk.data.IntentInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IntentUtil {

    /**
     * Entries are checked in order and the first match wins. A "*" action accepts any action for
     * that exact package, and a "*" package accepts any package for that exact action.
     */
    private static final ArrayList<WhiteIntent> sWhiteIntents = new ArrayList<WhiteIntent>();

    static {

        // Entrance SDK
        sWhiteIntents.add(new WhiteIntent(EntranceApplication.getAppContext().getPackageName(), "*"));

        // Bypass the filters for ACTION_VIEW
        sWhiteIntents.add(new WhiteIntent("*", Intent.ACTION_VIEW));

        // Video
        sWhiteIntents.add(new WhiteIntent("com.sonyericsson.video", "com.sonyericsson.video.action.START_PLAYBACK"));

        // VU
        sWhiteIntents.add(new WhiteIntent("com.sony.snei.vu", "com.sony.snei.vu.action.SHOW_DETAIL"));

        // Universal Companion
        sWhiteIntents.add(new WhiteIntent("com.velnenor.entrance", "com.velnenor.entrance.action.INSTALL_UC_APP"));
        sWhiteIntents.add(new WhiteIntent("com.velnenor.entrance", "com.velnenor.entrance.action.INSTALL"));
        sWhiteIntents.add(new WhiteIntent("com.velnenor.entrance", "com.velnenor.entrance.action.CANCEL_INSTALL"));
        sWhiteIntents.add(new WhiteIntent("com.velnenor.entrance", "com.velnenor.entrance.action.INSTANT_INSTALL"));
    }

    /**
     * Initialized after the static block above, in textual order; used only to test whether a
     * candidate resolves to an activity.
     */
    private static PackageManager sPackageManager = EntranceApplication.getAppContext().getPackageManager();

    /**
     * @param intents The intent information.
     * @param legacyIntent The legacy intent information.
     * @return The intent.
     */
    public static Intent getResolvableIntent(List<IntentInfo> intents, IntentInfo legacyIntent) {
        Intent resolvedIntent = null;

        // List order is priority: once a candidate builds and resolves, the loop breaks and later
        // records are never built.
        for (IntentInfo intent : intents) {
            Intent candidateIntent = IntentUtil.createIntent(intent);
            if (candidateIntent == null) {
                continue;
            }
            ComponentName resolveActivity = candidateIntent.resolveActivity(IntentUtil.sPackageManager);
            if (resolveActivity != null) {
                resolvedIntent = candidateIntent;
                break;
            }
        }
        // The legacy record is not passed through resolveActivity; it only has to pass the allow
        // list below.
        if (resolvedIntent == null && legacyIntent != null) {
            resolvedIntent = IntentUtil.createIntent(legacyIntent);
        }
        // The chosen intent becomes null when no allow list entry matches, e.g. a resolvable
        // intent for another package with a custom action returns null.
        return assertWhitelisted(resolvedIntent);
    }

    /**
     * Null input yields null, so callers get null both when nothing was built and when the intent
     * is not allowed.
     */
    private static Intent assertWhitelisted(Intent resolvedIntent) {
        if (resolvedIntent != null) {
            if (intentIsWhitelisted(resolvedIntent)) {
                return resolvedIntent;
            }
        }
        return null;
    }

    private static boolean intentIsWhitelisted(Intent resolvedIntent) {
        for (WhiteIntent intent : sWhiteIntents) {
            if (intent.match(resolvedIntent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param intentInfo The target intent information.
     * @return The intent.
     */
    public static Intent createIntent(IntentInfo intentInfo) {
        Intent intent = null;

        // A record with neither action nor data yields null; either one alone is enough to build
        // an intent.
        if (!(intentInfo.getAction() == null && intentInfo.getData() == null)) {
            intent = new Intent();

            if (!TextUtils.isEmpty(intentInfo.getTargetClass())) {
                try {
                    // An unknown class name makes the whole record unusable (null) rather than
                    // building an intent without a component.
                    Class<?> targetClass = Class.forName(intentInfo.getTargetClass());
                    intent.setClass(EntranceApplication.getAppContext(), targetClass);
                    intent.setPackage(EntranceApplication.getAppContext().getPackageName());
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
            if (!TextUtils.isEmpty(intentInfo.getAction())) {
                intent.setAction(intentInfo.getAction());
            }
            if (!TextUtils.isEmpty(intentInfo.getData())) {
                // Data and type are set in one call because setData alone clears any type and
                // setType clears the data.
                if (!TextUtils.isEmpty(intentInfo.getMimeType())) {
                    intent.setDataAndType(Uri.parse(intentInfo.getData()), intentInfo.getMimeType());
                } else {
                    intent.setData(Uri.parse(intentInfo.getData()));
                }
            }
            if (intentInfo.getCategories() != null) {
                for (String cat : intentInfo.getCategories()) {
                    // Null or empty category strings are skipped.
                    if (!TextUtils.isEmpty(cat)) {
                        intent.addCategory(cat);
                    }
                }
            }

            if (intentInfo.getExtras() != null) {
                for (Extra ex : intentInfo.getExtras()) {
                    addIntentExtra(intent, ex);
                }
            }

            // Applied last, so it replaces the own package set for a target class: a target of
            // "a.b" leaves package "a.b" while the component stays the app class.
            if (!TextUtils.isEmpty(intentInfo.getTarget())) {
                intent.setPackage(intentInfo.getTarget());
            }
        }
        return intent;
    }

    /**
     * Add extra data to this intent.
     *
     * @param intent The intent to add the extra data to.
     * @param ex The extra data.
     */
    private static void addIntentExtra(Intent intent, Extra ex) {
        // Null extras are skipped. Types match case-sensitively; an unknown type such as "int"
        // adds nothing and logs nothing.
        if (ex != null) {
            try {
                if ("String".equals(ex.getType())) {
                    intent.putExtra(ex.getName(), ex.getValue());
                } else if ("Integer".equals(ex.getType())) {
                    intent.putExtra(ex.getName(), Integer.parseInt(ex.getValue()));
                } else if ("Long".equals(ex.getType())) {
                    intent.putExtra(ex.getName(), Long.parseLong(ex.getValue()));
                } else if ("Float".equals(ex.getType())) {
                    intent.putExtra(ex.getName(), Float.parseFloat(ex.getValue()));
                } else if ("Double".equals(ex.getType())) {
                    intent.putExtra(ex.getName(), Double.parseDouble(ex.getValue()));
                } else if ("Boolean".equals(ex.getType())) {
                    // parseBoolean never throws: "TRUE" gives true, and any other text such as
                    // "yes" gives false.
                    intent.putExtra(ex.getName(), Boolean.parseBoolean(ex.getValue()));
                }
            } catch (NumberFormatException e) {
                // A bad number drops only this extra, e.g. type Integer with value "12a"; the
                // intent keeps its other fields.
                Log.w("Entrance SDK", "Problem adding extra data to intent: "
                        + ex.getName() + ":" + ex.getType() + " = " + ex.getValue());
            }
        }
    }

    /**
     * Get the first intent matching the specified action.
     *
     * @param action The intent action to match.
     * @param intentList The list of intents to match.
     * @return The first matching intent info entity or null if no match was found.
     */
    public static IntentInfo getFirstMatchingIntent(String action, List<IntentInfo> intentList) {
        // A null action returns null without scanning; otherwise the match is exact and
        // case-sensitive, and records without an action are skipped.
        if (action != null) {
            Iterator<IntentInfo> iterator = intentList.iterator();
            while (iterator.hasNext()) {
                IntentInfo intentInfo = iterator.next();
                String intentAction = intentInfo.getAction();
                if (intentAction != null) {
                    if (intentAction.equals(action)) {
                        return intentInfo;
                    }
                }
            }
        }
        return null;
    }

    private static class WhiteIntent {
        private final String mPackageName;
        private final String mAction;

        public WhiteIntent(String packageName, String action) {
            mPackageName = packageName;
            mAction = action;
        }

        /**
         * Two ways to match: exact package with an exact or "*" action, or "*" package with an
         * exact action. An intent with no package never matches the first form, so it passes only
         * through a "*" package entry, e.g. a no-package ACTION_VIEW intent.
         */
        public boolean match(Intent intent) {
            return (mPackageName.equals(intent.getPackage()) && (mAction.equals(intent.getAction()) || mAction
                    .equals("*")))
                    || (mPackageName.equals("*") && mAction.equals(intent.getAction()));
        }
    }
}
