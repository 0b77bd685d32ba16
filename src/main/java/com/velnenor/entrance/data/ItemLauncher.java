/*
 * Turns user actions on promo items into Android intents and launches them, returning whether
 * anything was started. The public trigger methods pick an intent from the item (get, install,
 * play, cancel, detail or listen) and pass it to launchActivity or launchService. Most of them log
 * usage and analytics only after a successful launch. launchActivity is the shared path for
 * activities: it adds task flags, rewrites Play Store web links to the market scheme, and falls
 * back to the unmodified intent if that launch fails. All methods are static and keep no state
 * between calls, and launch exceptions are caught and logged rather than thrown.
 */
package com.velnenor.entrance.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.velnenor.entrance.WebViewFullscreenActivity;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.PackageInstallationService;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.debug.Logx;

import java.io.IOException;

public class ItemLauncher {

    /**
     * Package used by getLauchVideoIntent when the item's play intent names no package.
     */
    private static final String SOMC_VIDEO_PLAYER_PACKAGE =
            "com.sonyericsson.video";
    private static final String PLAY_STORE_WEB_LINK =
            "https://play.google.com/store/apps/";
    private static final String PLAY_STORE_APP_LINK = "market://";

    /**
     * Starts the card item's intent as an activity; a null intent returns false without logging.
     * Usage and analytics are recorded under the fixed category MUSIC only when the launch
     * succeeded.
     */
    public static boolean triggerIntent(Context context, DetailIntentItemListCard.IntentItem item) {
        Intent intent = item.getIntent();
        boolean handled = false;
        if (intent != null){
            handled = launchActivity(context, intent);
            if (handled) {
                UsageLogging.logOpenCardItem(item,
                        "MUSIC");
                GaTrackingUtil.logOpenCardItem("MUSIC");
            }
        }
        return handled;
    }

    /**
     * True only when all three hold: the item is flagged for install, installs are enabled on this
     * device, and installation is available for the item's package. triggerGetIntent evaluates it
     * again at each use rather than caching it.
     */
    private static boolean isItemInstallable(final PromoItem item, Context ctx) {
        return item.isInstallItem() &&
                EntranceUtils.isInstallEnabled(ctx) &&
                EntranceUtils.isInstallAvailable(item.getPackageName(), ctx);
    }

    /**
     * Handles the get action and returns false for a null item. Installable items send their
     * install intent to a service. Update center items that are not installable send their get
     * intent to a service. All other items start the get intent as an activity.
     */
    public static boolean triggerGetIntent(Scene scene, PromoItem item) {
        boolean handled = false;
        if (item == null) {
            return handled;
        }
        Context ctx = scene.getContext();
        Intent intent = null;

        if (isItemInstallable(item, ctx)){
            intent = item.getInstallIntent();
        } else {
            intent = item.getGetIntent();
        }
        // App or game items that do not go through the install service are registered with
        // PackageInstallationService for monitoring before the get intent is launched.
        if (item.isAppOrGameItem() && !isItemInstallable(item, ctx)) {
            PackageInstallationService.startForAddMonitoredPackage(ctx, item);
        }
        // The launch result is passed to setUserInitiatedInstall whether or not the service
        // started, so a failed start is reported as well.
        if (item.isUpdateCenterItem() || isItemInstallable(item, ctx)) {
            handled = launchService(ctx, intent);
            EntranceDataHandler.setUserInitiatedInstall(ctx, item, handled);
        } else {
            handled = launchActivity(ctx, intent);
        }
        if (!handled){
            // Try with lower priority intents
            if (item.isMovieItem() || item.isTvShowItem()) {
                // Movie and TV items fall back to the video player's launch intent and no longer
                // use the original intent; a null launch intent makes this return false.
                handled = launchActivity(
                        ctx, getLauchVideoIntent(item, ctx));
            } else if (item.isXperienceItem()) {
                // Retries the same intent as a bare browser view, which only succeeds for VIEW
                // intents with an http or https URI.
                handled = launchWebPage(ctx, intent);
            }
        }
        // The scene's action origin property is logged as the source of the get.
        if (handled) {
            UsageLogging.logGet(item,
                    (String)scene.getProperty("action origin"));
            GaTrackingUtil.logGet(item);
        }
        return handled;
    }

    /**
     * Uses the play intent's package when a play intent names one, and otherwise the default video
     * player package. Returns null when that package has no launch activity, and launchActivity
     * then returns false.
     */
    private static Intent getLauchVideoIntent(PromoItem item, Context ctx) {
        String videoAppPackage = SOMC_VIDEO_PLAYER_PACKAGE;
        Intent intent = item.getPlayIntent();
        if (intent != null && intent.getPackage() != null) {
            videoAppPackage = intent.getPackage();
        }
        return ctx.getPackageManager().getLaunchIntentForPackage(
                videoAppPackage);
    }

    /**
     * Sends the item's cancel intent to a service; returns false for a null item, a null cancel
     * intent, or a start that throws.
     */
    public static boolean triggerCancelIntent(Context context, PromoItem item) {
        boolean handled = false;
        if (item != null) {
            handled = launchService(context, item.getCancelIntent());
        }
        return handled;
    }

    /**
     * Cancels the download of an update center item through its cancel-update intent.
     */
    public static boolean triggerUCCancelIntent(Context context, PromoItem item) {
        return triggerCancelIntent(context, item);
    }

    public static boolean triggerPlayIntent(Scene scene, PromoItem item) {
        boolean handled = false;
        if (item == null) {
            return handled;
        }
        Intent intent = item.getPlayIntent();
        // The transition override below runs whether or not the launch succeeded, and it needs a
        // non-null activity on the scene.
        handled = launchActivity(scene.getContext(), intent);
        // Skip the transition animation
        scene.getActivity().overridePendingTransition(0, 0);
        if (handled) {
            UsageLogging.logPlay(item,
                    (String)scene.getProperty("action origin"));
            GaTrackingUtil.logPlay(item);
        }
        return handled;
    }

    /**
     * Returns true once startActivity has returned without throwing. A null intent, or a WebView
     * URI while no WebView is installed or a monkey test is running, returns false without any
     * launch. The caller's intent is modified in place by the added flags.
     */
    public static boolean launchActivity(Context context, Intent intent) {
        boolean hasBeenLaunched = false;
        if (intent != null) {
            String intentData = intent.getDataString();
            if (!WebViewFullscreenActivity.isWebViewUri(intentData) ||
                    (!ActivityManager.isUserAMonkey() &&
                    EntranceUtils.isWebViewInstalled())) {
                // Web view URIs are only launched with an installed WebView and not under monkey runs
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Only clear the task if the intent is intended for another package
                if (!isIntentForOurPackage(intent, context)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                // Move the Play Store intent links to the app scheme
                if (intentData != null && intentData.startsWith(PLAY_STORE_WEB_LINK)) {
                    intentData = intentData.replace(PLAY_STORE_WEB_LINK,
                            PLAY_STORE_APP_LINK);
                    // The copy keeps the original action, flags and extras but carries the market
                    // URI, so the original web intent stays untouched for the fallback below.
                    Intent marketIntent = new Intent(intent);
                    marketIntent.setData(Uri.parse(intentData));
                    try {
                        context.startActivity(marketIntent);
                        hasBeenLaunched = true;
                    } catch (Exception ex) {
                        Logx.w("Exception when starting Play Store activity: "
                                + ex);
                    }
                }
                // Reached for every intent that is not a Play Store web link, and also when the
                // market launch threw; the original web URI is then tried.
                if (!hasBeenLaunched) {
                    try {
                        context.startActivity(intent);
                        hasBeenLaunched = true;
                    } catch (Exception ex) {
                        Logx.w("Exception when starting activity: "
                                + ex);
                    }
                }
            }
        }
        return hasBeenLaunched;
    }

    /**
     * String.equals(null) is false, so an intent with no package counts as foreign and gets
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    private static boolean isIntentForOurPackage(Intent intent, Context context) {
        return context.getApplicationContext().getPackageName().
                equals(intent.getPackage());
    }

    /**
     * True means startService returned without throwing, not that the service finished its work; a
     * null intent returns false.
     */
    private static boolean launchService(Context context, Intent intent) {
        boolean handled = false;
        if (intent != null) {
            try {
                context.startService(intent);
                handled = true;
            } catch (Exception ex) {
                Logx.w("Exception when starting service: " + ex);
            }
        }
        return handled;
    }

    /**
     * Rebuilds the intent as a plain ACTION_VIEW of the same URI, without component, package or
     * extras, so any app that handles web links may open it. Intents that are not web views return
     * false.
     */
    private static boolean launchWebPage(Context context, Intent intent) {
        boolean handled = false;
        if (intent == null) {
            return handled;
        }
        if (isViewWebIntent(intent)) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
            webIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(webIntent);
                handled = true;
            } catch (Exception ex) {
                Logx.w("Exception when starting activity: " + ex);
            }
        }
        return handled;
    }

    /**
     * The scheme is lowercased before the prefix test, so http, HTTPS and similar all match.
     */
    private static boolean isViewWebIntent(Intent intent) {
        boolean isViewWebIntent = false;
        if (intent.getAction() == Intent.ACTION_VIEW) {
            if (intent.getData().getScheme() != null) {
                if (intent.getData().getScheme().toLowerCase().
                        startsWith("http")) {
                    isViewWebIntent = true;
                }
            }
        }
        return isViewWebIntent;
    }

    /**
     * The result is ignored, so a package without a launchable activity is skipped silently
     * through launchActivity's null check.
     */
    public static void launchPackage(Context context, String packageName) {
        Intent intent = getLaunchIntent(context, packageName);
        launchActivity(context, intent);
    }

    public static boolean isPackageLaunchable(Context context, String packageName) {
        return getLaunchIntent(context, packageName) != null;
    }

    /**
     * Returns null for a null context or package, for a package with no launcher entry, or when no
     * activity resolves the launch intent.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        if (packageName == null || context == null) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (mainIntent == null || mainIntent.resolveActivity(packageManager) == null) {
            return null;
        }

        return mainIntent;
    }

    /**
     * Opens the item's external detail intent; promoItem must not be null, and nothing is logged.
     */
    public static boolean triggerDetailIntent(Scene scene, PromoItem promoItem) {
        boolean handled = false;
        Intent intent = promoItem.getExternalDetailIntent();
        if (intent != null) {
            handled = launchActivity(scene.getContext(), intent);
        }
        return handled;
    }

    /**
     * Plays a sample of the item's listen action on the given player. The listeners are attached
     * first, so prepareAsync ends in onPrepared, which starts playback. Completion and error both
     * release the player, so the caller cannot reuse it afterwards. Returns true once preparation
     * has been requested, not once sound plays. A missing listen action or intent returns false
     * but leaves the listeners attached.
     */
    public static boolean triggerListenIntent(
            final Scene scene, final PromoItem item, final MediaPlayer player) {
        boolean handled = false;
        player.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    int id = player.getAudioSessionId();
                    Logx.i("onCompletion: " + id);
                    player.release();
                }
            });
        player.setOnBufferingUpdateListener(
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    int id = player.getAudioSessionId();
                    Logx.i("onBufferingUpdate: " + id + " : " + percent);
                }
            });

        player.setOnErrorListener(
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    int id = player.getAudioSessionId();
                    String whatStr;
                    // Maps the error code to its constant name for the log only; any unlisted code
                    // logs as UNKNOWN ERROR.
                    switch (what) {
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        whatStr = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatStr = "MEDIA_ERROR_SERVER_DIED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        whatStr = "MEDIA_ERROR_UNKNOWN";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        whatStr = "MEDIA_ERROR_IO";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        whatStr = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        whatStr = "MEDIA_ERROR_UNSUPPORTED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        whatStr = "MEDIA_ERROR_TIMED_OUT";
                        break;
                    default:
                        whatStr = "UNKNOWN ERROR";
                    }
                    Logx.i("onError: " + id + " : " + what + " (" + whatStr + "), " + extra);
                    player.reset();
                    player.release();
                    return false;
                }
            });

        player.setOnPreparedListener(
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    int id = player.getAudioSessionId();
                    Logx.i("onPrepared: " + id);
                    player.start();
                }
            });

        Action listenAction = item.getRawItem().getAction("listen");
        if (listenAction != null) {
            Intent intent = listenAction.getIntent();
            if (intent == null) {
                return handled;
            } else {
                String dataString = intent.getDataString();
                // The stream type is set before preparing, because MediaPlayer applies it only at
                // that stage.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // The listen intent's URI string is the data source; any of the caught
                    // exceptions leaves handled false.
                    player.setDataSource(dataString);
                    player.prepareAsync();
                    handled = true;
                } catch (IllegalArgumentException e) {
                    Logx.w("Failed to playback sample: " + e);
                } catch (SecurityException e) {
                    Logx.w("Failed to playback sample: " + e);
                } catch (IllegalStateException e) {
                    Logx.w("Failed to playback sample: " + e);
                } catch (IOException e) {
                    Logx.w("Failed to playback sample: " + e);
                }
            }
        }
        return handled;
    }

}
