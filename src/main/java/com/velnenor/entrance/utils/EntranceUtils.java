/*
 * Static helpers for the entrance UI: form-factor and orientation checks, network and autoplay
 * checks, date arithmetic, bitmap scaling, accent colours derived from a bitmap, hue-shift colour
 * matrices, button factories, and package or broadcast queries to companion packages. Most methods
 * stand alone and read only the passed Context or preferences. A few share process-wide static
 * state: the WebView flag, which initWebViewInstalled must fill before isWebViewInstalled reads
 * it; the lazily cached identifiers read from the services package's content provider; and a held
 * heap allocation. The resource-id button overloads resolve their string and delegate to the
 * String variants, which build the widget.
 */
package com.velnenor.entrance.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.ObjectPool;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class EntranceUtils {

    @SuppressWarnings("unused")
    private static final String TAG = "EntranceUtils";
    private static final String SYSTEM_UI_PACKAGE_NAME = "com.android.systemui";
    private static final String XPERIA_SERVICES_PACKAGE_NAME = "com.velnenor.xperiaservices";
    /**
     * Boolean meta-data key read from the system UI package's application info by
     * navigationBarHasEntrance.
     */
    private static final String SUPPORTS_ENTRANCE_METADATA_KEY = "com.velnenor.entrance.supports-navbar";

    /**
     * Pool of reusable HSV arrays shared by both accent-colour methods; newInstance always makes a
     * float[3], and Color.colorToHSV overwrites all three slots, so a recycled array needs no
     * clearing.
     */
    private static ObjectPool<float[]> sHsvPool = new ObjectPool<float[]>(8) {
        @Override
        protected float[] newInstance() {
            return new float[3];
        }
    };

    /**
     * Widget counterparts of the Theme constants used by retrieveAccentColor: the saturation
     * ceiling before the brownness term, the saturation multiplier, and the base brightness.
     */
    private static final float WidgetColorPickSaturationClamp = 0.6f;
    private static final float WidgetColorPickSaturationMult = 1.80f;
    private static final float WidgetColorPickBrightness = 0.40f;
    /**
     * Stays false until initWebViewInstalled runs, so isWebViewInstalled reports false if it is
     * called first.
     */
    private static boolean sWebViewInstalled;

    /**
     * Returns false whenever the lookup throws, for instance when the system UI package is not
     * found, and also when it has no meta-data or lacks the key.
     */
    public static boolean navigationBarHasEntrance(Context context) {
        boolean hasEntrance = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(SYSTEM_UI_PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                hasEntrance = ai.metaData.getBoolean(SUPPORTS_ENTRANCE_METADATA_KEY, false);
            }
        } catch (Exception ignored) {
        }
        return hasEntrance;
    }

    /**
     * Checks if the device is a tablet or not
     * @param context the current context
     * @return true if the device is a tablet
     */
    public static boolean isTablet(Context context) {
        return isLargeTablet(context) || isMiniTablet(context);
    }

    /**
     * Mainly used to check if its a tablet with a grid menu at the start page
     * @param context
     * @return true if the device is a tablet with grid menu at startpage
     */
    public static boolean isLargeTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Mainly used to check if its a tablet with proxy startpage or a normal mobile
     * @param context
     * @return true if the device is a mini tablet, implying we have proxy
     * startpage and bottom navigationbar, false if a normal mobile
     */
    public static boolean isMiniTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_mini_tablet);
    }

    /**
     * Checks if the bottom navigationbar in UI is visible or not
     * @param context
     * @return true if the layout has the bottom navigationbar, false if it is not
     */
    public static boolean hasBottomNavigationBar(Context context) {
        // Tablets of either kind always have the bar; other devices have it only when not in
        // landscape.
        return isTablet(context) || !isOrientationLandscape(context);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // The manager null check means a missing service reads as not connected rather than
        // throwing.
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isAutoPlayVideoAllowed(Context context) {
        boolean isAllowed;
        // Unrecognised option values fall into the default branch and disallow autoplay; "WIFI"
        // depends on the live Wi-Fi state at call time.
        switch (EntrancePreferences.autoPlayOption()) {
            case "ALWAYS":
                isAllowed = true;
                break;
            case "WIFI":
                isAllowed = isWifiConnected(context);
                break;
            default:
                isAllowed = false;
                break;
        }
        return isAllowed;
    }

    public static void initWebViewInstalled(Context context) {
        final InstalledPackageHelper installedPackageHelper =
                InstalledPackageHelper.getInstance(context);
        // Checks the package name through InstalledPackageHelper once and caches the answer; later
        // installs or removals are not seen until this is called again.
        sWebViewInstalled = installedPackageHelper.isInstalled("com.google.android.webview");
    }

    public static boolean isWebViewInstalled() {
        return sWebViewInstalled;
    }

    /**
     * Check if the current active language is different from the previous active language
     * @param context the current context
     * @return true if language has changed, false if language is same as the previous one.
     */
    public static boolean isLanguageChanged(Context context) {
        // Has a side effect: it stores the current language, so the first call ever returns false,
        // and after a change is reported, the next call returns false again. Example: stored "en",
        // current "de" stores "de" and returns true.
        boolean languageIsChanged = false;
        Resources myResources = context.getResources();
        Configuration myConfig = myResources.getConfiguration();
        String currentLanguage = myConfig.locale.getLanguage();
        String lastLanguage = EntrancePreferences.getLanguage();

        if (lastLanguage == null) {
            EntrancePreferences.setLanguage(currentLanguage);
        } else if (!lastLanguage.equals(currentLanguage)) {
            EntrancePreferences.setLanguage(currentLanguage);
            languageIsChanged = true;
        }
        return languageIsChanged;
    }

    public static Rect getScreenBounds(View contentView) {
        Rect rect;
        if (contentView != null) {
            int[] location = new int[2];
            // getLocationOnScreen fills x then y; example: location (10, 20) and size 100 by 50
            // give Rect(10, 20, 110, 70).
            contentView.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + contentView.getWidth();
            int bottom = top + contentView.getHeight();
            rect = new Rect(left, top, right, bottom);
        } else {
            // A null view yields an empty rect rather than null, so callers need no null check.
            rect = new Rect(0, 0, 0, 0);
        }

        return rect;
    }

    public static Bitmap createScaledBitmap(Resources res, int resId,
                                            int desiredWidth, int desiredHeight) {
        Bitmap bitmap;
        // Any non-positive target size returns null without decoding anything.
        if (desiredHeight < 1 || desiredWidth < 1) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image dimensions, so a sample size can be chosen before
            // the full pixel buffer is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = Utils.calculateSampleSizeToFit(options.outWidth, options.outHeight,
                    desiredWidth, desiredHeight, false);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The second pass decodes at the reduced sample size; it can still return null, which
            // is passed through as null.
            Bitmap result = BitmapFactory.decodeResource(res, resId, options);
            if (result == null) {
                bitmap = null;
            } else {
                // Sampling only shrinks by whole factors, so a second exact scale brings the
                // result to fit the target; the int casts truncate, so an edge can end up a pixel
                // short.
                float scaling = Utils.calculateScalingToFit(result.getWidth(), result.getHeight(),
                        desiredWidth, desiredHeight, false);
                result = Bitmap.createScaledBitmap(result,
                        (int) (result.getWidth() * scaling), (int) (result.getHeight() * scaling), true);
                bitmap = result;
            }
        }
        return bitmap;
    }

    public static ViewWrapper createViewButton(Scene scene, int id,
                                               View.OnClickListener onClick) {
        // Defaults to the primary look; the id overloads resolve the string and delegate to the
        // String variant that builds the view.
        return createViewButton(scene, id, true, onClick);
    }

    public static ViewWrapper createViewButton(Scene scene, int id,
                                               boolean primary, View.OnClickListener onClick) {
        String text = scene.getContext().getResources().getString(id);
        return createViewButton(scene, text, primary, onClick);
    }

    public static ViewWrapper createViewButton(Scene scene, String text,
                                               View.OnClickListener onClick) {
        return createViewButton(scene, text, true, onClick);
    }

    public static ViewWrapper createViewButton(Scene scene, String text,
                                               boolean primary, View.OnClickListener onClick) {
        ViewWrapper button = new ViewWrapper(scene, primary ?
                R.layout.viewwrapper_button : R.layout.viewwrapper_button_secondary);
        // The cast assumes both button layouts have a TextView as their root view.
        TextView buttonView = (TextView)button.getView();
        // Labels are upper-cased with the default locale, so a locale with special casing rules
        // changes the result.
        buttonView.setText(text.toUpperCase(Locale.getDefault()));
        buttonView.setOnClickListener(onClick);
        return button;
    }

    public static RippleButton createMaterialButton(Scene scene, int id,
                                                    boolean primary, ButtonListener onClick) {
        String text = scene.getContext().getResources().getString(id);
        return createMaterialButton(scene, text, primary, onClick);
    }

    public static RippleButton createMaterialButton(Scene scene, String text,
                                                    boolean primary, ButtonListener onClick) {
        // Primary is a light grey fill with black text and black ripple; secondary is a dark grey
        // fill with white text and a white ripple at half alpha (0x7f).
        return primary ? createMaterialTextButton(scene, text, 0xffd6d7d7, 0xff000000,
                0xff000000, onClick) :
                createMaterialTextButton(scene, text, 0xff323333, 0xffffffff,
                        0x7fffffff, onClick);
    }

    public static RippleButton createMaterialTextButton(Scene scene, int id,
                                                        int normalColor, int textColor,
                                                        ButtonListener onClick) {
        String text = scene.getContext().getResources().getString(id);
        // The overloads without a ripple colour default it to opaque black.
        return createMaterialTextButton(scene, text, normalColor, textColor, 0xff000000, onClick);
    }

    public static RippleButton createMaterialTextButton(Scene scene, String text,
                                                        int normalColor, int textColor,
                                                        ButtonListener onClick) {
        return createMaterialTextButton(scene, text, normalColor, textColor, 0xff000000, onClick);
    }

    public static RippleButton createMaterialTextButton(Scene scene, int id,
                                                        int normalColor, int textColor,
                                                        int rippleColor, ButtonListener onClick) {
        String text = scene.getContext().getResources().getString(id);
        return createMaterialTextButton(scene, text, normalColor, textColor, rippleColor, onClick);
    }

    public static RippleButton createMaterialTextButton(Scene scene, String text,
            int normalColor, int textColor, int rippleColor, ButtonListener onClick) {
        // Button size is 200 by 48 passed through U.adpi; the ripple colour is fixed at
        // construction while fill and text colour are set afterwards.
        RippleButton button = new RippleButton(scene, U.adpi(200.0f), U.adpi(48.0f),
                rippleColor);
        // A null listener simply leaves the button without a click handler.
        if (onClick != null) {
            button.addButtonListener(onClick);
        }
        Label buttonText = new Label(scene, text.toUpperCase(Locale.getDefault()), TextAppearance.BUTTON);
        button.addChild(buttonText);
        button.setBackgroundColor(normalColor);
        buttonText.setTextColor(textColor);
        return button;
    }

    public static boolean isOrientationLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Check if the device is bidirectional
     * @param context the current context
     * @return true if the device is bidirectional mode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isBidi(Context context) {
        boolean isBidi = false;
        // Configuration.getLayoutDirection exists only from API 17, so older devices always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            int layoutDirection = config.getLayoutDirection();
            isBidi = (layoutDirection == View.LAYOUT_DIRECTION_RTL);
        }
        return isBidi;
    }

    public static int calculateYears(long userBirthInMillis) {
        Calendar birth = Calendar.getInstance();
        // Both calendars use the default time zone and locale, so the age follows the device's
        // local date.
        birth.setTimeInMillis(userBirthInMillis);

        Calendar now = Calendar.getInstance();

        return getYearsBetween(birth, now);
    }

    private static int getYearsBetween(Calendar then, Calendar now) {
        int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
        // Subtracts one when this year's anniversary has not come yet. Example: a year difference
        // of 30, birth month 5 day 20, and today month 5 day 10 give 29.
        if ((now.get(Calendar.MONTH) < then.get(Calendar.MONTH)) ||
                (now.get(Calendar.MONTH) == then.get(Calendar.MONTH) &&
                        now.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }

        // The result is clamped to the range 0 to 100, so a future birth date gives 0 and very old
        // dates give 100.
        if (years < 0) {
            years = 0;
        }
        if (years > 100) {
            years = 100;
        }

        return years;
    }

    public static int calculateDays(long dateInMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateInMillis);

        Calendar now = Calendar.getInstance();

        return getDaysBetween(date, now);
    }

    private static int getDaysBetween(Calendar then, Calendar now) {
        // Day-of-year difference. Each calendar year from then's up to now's adds its length.
        // Example: day 360 of the previous year (of 365 days) to day 5 gives 5 − 360 + 365 = 10.
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);

        if (now.get(Calendar.YEAR) > then.get(Calendar.YEAR)) {
            // Works on a clone so the caller's calendar is not advanced by the loop;
            // getActualMaximum counts 366 for leap years.
            Calendar year = (Calendar) then.clone();
            while (year.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
                days += year.getActualMaximum(Calendar.DAY_OF_YEAR);
                year.add(Calendar.YEAR, 1);
            }
        } else if (now.get(Calendar.YEAR) < then.get(Calendar.YEAR)) {
            // A date in a later year than now gives 0; a later day in the same year makes the
            // difference negative and is clamped to 0 below.
            days = 0;
        }

        if (days < 0) {
            days = 0;
        }

        return days;
    }

    /**
     * Derives a muted accent colour from the bitmap's average colour over the bounds 0, height/2,
     * width, height: saturation is boosted and capped, and brightness is fixed, both adjusted by
     * how close the hue is to 30 degrees. A null bitmap yields an opaque dark grey at 0.18 per
     * channel.
     */
    public static int retrieveAccentColor(Bitmap bitmap) {
        int accentColor;

        if (bitmap != null) {
            int color = Utils.getBitmapAverageColor(bitmap, 0, bitmap.getHeight() / 2,
                    bitmap.getWidth(), bitmap.getHeight());
            float[] hsv = sHsvPool.obtain();
            Color.colorToHSV(color, hsv);

            float brownness = hsv[0];
            // If we're in the darkish red to orange there seems to be some level of brownness, if
            //  this is true we want to go for a darker color
            brownness = 1f - (distanceBetweenHues(brownness, 30f) / 180f);
            brownness = (float)Math.pow(brownness, 0.75);

            // Near-grey colours keep their saturation, so multiplying does not invent a hue from
            // noise; otherwise the cap rises by up to 0.4 as brownness grows.
            if (hsv[1] > 0.01f) {
                hsv[1] =  Utils.clamp(hsv[1] * Theme.ColorPickSaturationMult, 0f,
                        (Theme.ColorPickSaturationClamp + (0.4f * brownness)));
            }

            // Brightness ignores the source and is set from the constant, lowered by up to 0.1 for
            // brown hues.
            hsv[2] = (Theme.ColorPickBrightness - (0.1f * brownness));
            accentColor = Color.HSVToColor(hsv);

            // The array goes back to the pool only after HSVToColor has consumed it.
            sHsvPool.recycle(hsv);
        } else {
            accentColor = Utils.ColorUtils.toArgb(1f, 0.18f, 0.18f, 0.18f);
        }

        return accentColor;
    }

    /**
     * Same derivation as retrieveAccentColor, but with the widget constants. Example: saturation
     * 0.5 becomes 0.9, capped to 0.6 when brownness is 0; brightness is then 0.40, or 0.30 when
     * brownness is 1.
     */
    public static int retrieveAccentColorWidget(Bitmap bitmap) {
        int accentColor;

        if (bitmap != null) {
            int color = Utils.getBitmapAverageColor(bitmap, 0, bitmap.getHeight() / 2, bitmap.getWidth(), bitmap.getHeight());
            float[] hsv = sHsvPool.obtain();
            Color.colorToHSV(color, hsv);

            float brownness = hsv[0];
            brownness = 1f - (distanceBetweenHues(brownness, 30f) / 180f);
            brownness = (float)Math.pow(brownness, 0.75);

            if (hsv[1] > 0.01f) {
                hsv[1] = Utils.clamp(hsv[1] * WidgetColorPickSaturationMult, 0f, WidgetColorPickSaturationClamp +  (WidgetColorPickBrightness * brownness));
            }

            hsv[2] = (WidgetColorPickBrightness - (0.1f * brownness));
            accentColor = Color.HSVToColor(hsv);

            sHsvPool.recycle(hsv);
        } else {
            accentColor = Utils.ColorUtils.toArgb(1f, 0.18f, 0.18f, 0.18f);
        }

        return accentColor;
    }

    /**
     * Returns the distance between two hues, wrapping around the 360-degree circle when the plain
     * difference is 180 or more. Example: 30 and 300 differ by −270, which wraps to 90. With the
     * callers' second hue fixed at 30, the result always lies between 0 and 180.
     */
    private static float distanceBetweenHues(float hue1, float hue2) {
        float diff = hue2 - hue1;
        float dist = Math.abs(diff);
        if (!(dist < 180f)) {
            dist = diff <= 0f ? diff + 360f : diff - 360f;
        }
        return dist;
    }

    public static ColorMatrix calculateColorMatrix(int sourceBitmapHue, int color) {
        // Defaults leave brightness and saturation unchanged, so only the hue rotation applies.
        return calculateColorMatrix(sourceBitmapHue, color, 1f, 1f);
    }

    public static ColorMatrix calculateColorMatrix(int sourceBitmapHue, int color,
                                                   float brightness, float saturation) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        ColorMatrix colorMatrix = new ColorMatrix();
        ColorMatrix tempColorMatrix = new ColorMatrix();

        // The steps are joined with postConcat, so they apply in sequence: convert to YUV, rotate
        // the chroma about the Y axis, scale, then convert back.
        colorMatrix.setRGB2YUV();

        // Rotates by the source hue minus the target colour's hue; example: source hue 200 and
        // target hue 30 give a 170-degree rotation.
        tempColorMatrix.setRotate(0, sourceBitmapHue - hsv[0]);
        colorMatrix.postConcat(tempColorMatrix);

        // Y is scaled by brightness and both chroma channels by saturation; alpha is left at 1.
        tempColorMatrix.setScale(brightness, saturation, saturation, 1f);
        colorMatrix.postConcat(tempColorMatrix);

        tempColorMatrix.setYUV2RGB();
        colorMatrix.postConcat(tempColorMatrix);
        return colorMatrix;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setupTransparentSystemUi(View view) {

        SystemUiVisibilityWrapper systemUi = SystemUiVisibilityWrapper.newInstance(view);
        // Rounded corners are requested on every API level, but only where the wrapper reports
        // support.
        if (systemUi.supportsRoundedCorners()) {
            systemUi.setRoundedCorners(true);
        }

        // Pre-KitKat devices get layout flags that draw behind the bars, plus translucency through
        // the wrapper only when both the mode and this opacity value are supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            systemUi.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true)
                    .setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true);
            if (systemUi.supportsTranslucentBackground() &&
                    systemUi.supportsTranslucentBackgroundOpacity(-2)) {
                systemUi.setTranslucentBackground(true);
                systemUi.setTranslucentBackgroundOpacity(-2);
            }
            systemUi.apply();
        } else {
            systemUi.setTranslucentBackgroundOpacity(-2);
            systemUi.apply();
            // The window flags are set only when the view's context is an Activity itself; a
            // wrapped context skips them.
            if (view.getContext() instanceof Activity) {
                Window window = ((Activity)view.getContext()).getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(layoutParams);
            }
        }
    }

    public static class UCUtils {

        private static final double MEGA_BYTE = 1024d * 1024d;
        private static final double MINIMUM_SIZE_IN_MEGA_BYTES = 0.1d;

        /**
         * Converts bytes to megabytes (1024 × 1024) with one decimal, never showing less than 0.1.
         * Example: 52,428 bytes is 0.05 MB and shows "0.1"; 5,242,880 shows "5.0". String.format
         * uses the default locale, so the decimal separator can be a comma.
         */
        public static String formatFileSize(long size) {
            final double megaBytes = size / MEGA_BYTE;
            final double sizeInMegaBytes = megaBytes < MINIMUM_SIZE_IN_MEGA_BYTES
                    ? MINIMUM_SIZE_IN_MEGA_BYTES : megaBytes;
            return String.format("%.1f", sizeInMegaBytes);
        }
    }

    /* MEMORY RELATED METHODS */
    private static byte[] sAllocatedMemory;
    /**
     * Keeps the array in a static field so it stays reachable until releaseHeapMemory or the next
     * call replaces it. A size of 0 throws ArrayIndexOutOfBoundsException on the write, and a
     * negative size throws NegativeArraySizeException.
     */
    public static void growHeapMemory(int bytes) {
        sAllocatedMemory = new byte[bytes];
        sAllocatedMemory[0] = 1; // Just to make sure that the allocation isn't optimized away somehow...
    }

    public static void releaseHeapMemory() {
        sAllocatedMemory = null;
    }

    /* SDK METHODS */
    public static String getClientVersion(Context context) {
        String versionName = null;
        try {
            PackageManager manager = context.getPackageManager();
            // Reads this app's own package info; if the lookup throws NameNotFoundException, the
            // method returns null.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen
        }
        return versionName;
    }

    public static boolean isInstallEnabled(Context context) {
        // Builds a new EntranceSdk on every call rather than keeping one.
        EntranceSdk entranceSdk = new EntranceSdk(context);
        return entranceSdk.isInstallEnabled();
    }

    public static boolean isInstallAvailable(String packageName, Context context) {
        EntranceSdk entranceSdk = new EntranceSdk(context);
        return entranceSdk.isInstallAvailable(packageName, context);
    }

   /* UDL METHODS */

    public static void enableExternalUDLServices(Context context, boolean enable) {
        // Nothing is sent when no matching external receiver package is found.
        final String extUdlPackageName = externalUdlPackageName(context);
        if (!TextUtils.isEmpty(extUdlPackageName)) {
            final String action = enable
                    ? "com.velnenor.udl.intent.action.ENABLE_APP_USAGE"
                   : "com.velnenor.udl.intent.action.DISABLE_APP_USAGE";
            final Intent intent = new Intent(action);
            // Restricting the intent to the found package keeps other receivers from getting it,
            // and the extra names this app as the sender.
            intent.setPackage(extUdlPackageName);
            intent.putExtra("activation_source", context.getPackageName());
            try {
                // Failures to send are swallowed, so the caller gets no signal that the broadcast
                // did not go out.
                context.sendBroadcast(intent);
            } catch (Exception e) {
                // Just in case
            }
        }
    }

    public static boolean isExternalUDLServicesAvailable(Context context) {
        return !TextUtils.isEmpty(externalUdlPackageName(context));
    }

    /**
     * Returns the first other package whose receiver handles the ENABLE action and whose required
     * permission this app holds, in the order PackageManager reports them; this app's own
     * receivers are skipped. Returns null when none match.
     */
    private static String externalUdlPackageName(Context context) {
        final Intent intent = new Intent("com.velnenor.udl.intent.action.ENABLE_APP_USAGE");
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo ri : receivers) {
            if (ri.activityInfo != null && !packageName.equals(ri.activityInfo.packageName)) {
                // Check that this package holds the permission the receiver requires
                if (pm.checkPermission(ri.activityInfo.permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                    return ri.activityInfo.packageName;
                }
            }
        }
        return null;
    }

    public static class CollectionsUtil {

        public static boolean isEmpty(Collection<?> c) {
            // Null counts as empty, so callers need not null-check first.
            return c == null || c.isEmpty();
        }
    }

    public static void notifyXperiaServices(Context context, boolean enable) {
        try {
            // Picks the activation or deactivation action by the flag and restricts the broadcast
            // to the services package; any Throwable is swallowed.
            final Intent intent = new Intent("com.velnenor.xperiaservices.intent.action."
                    + (enable
                            ? "ACTION_NOTIFY_ACTIVATION"
                            : "ACTION_NOTIFY_DEACTIVATION"));
            intent.setPackage(XPERIA_SERVICES_PACKAGE_NAME);
            intent.putExtra("package-name", context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            // Just in case
        }
    }

    private static String sXperiaServicesAndroidId;
    private static String sXperiaServicesGuid;

    /**
     * Returns null without consent and never touches the cache then. With consent, the provider is
     * queried only while the cache is empty, on API 26 or newer, and when the services package is
     * installed; a null result leaves the cache empty, so the next call queries again.
     */
    public static String getXperiaServiceAndroidId(Context context, boolean privacyConsent) {
        String value = null;
        if (privacyConsent) {
            if (sXperiaServicesAndroidId == null && isOnCookieO() && isXperiaServicesInstalled(context)) {
                sXperiaServicesAndroidId = queryXperiaServiceAndroidId(context);
            }
            value = sXperiaServicesAndroidId;
        }
        return value;
    }

    /**
     * Same lazy caching rules as the Android ID getter, applied to the GUID column.
     */
    public static String getXperiaServiceGuid(Context context, boolean privacyConsent) {
        String value = null;
        if (privacyConsent) {
            if (sXperiaServicesGuid == null && isOnCookieO() && isXperiaServicesInstalled(context)) {
                sXperiaServicesGuid = queryXperiaServiceGuid(context);
            }
            value = sXperiaServicesGuid;
        }
        return value;
    }

    /**
     * Overwrites the cached value directly; passing null makes the next consented getter call
     * query the provider again.
     */
    public static void setXperiaServicesAndroidId(String androidId) {
        sXperiaServicesAndroidId = androidId;
    }

    public static void setXperiaServicesGuid(String guid) {
        sXperiaServicesGuid = guid;
    }

    private static boolean isOnCookieO() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // True only above N_MR1, that is, on API 26 or newer.
        return currentApiVersion > Build.VERSION_CODES.N_MR1;
    }

    private static boolean isXperiaServicesInstalled(Context context) {
        final InstalledPackageHelper installedPackageHelper = InstalledPackageHelper.getInstance(context);
        return installedPackageHelper.isInstalled(XPERIA_SERVICES_PACKAGE_NAME);
    }

    private static String queryXperiaServiceAndroidId(Context context) {
        String result = null;
        try {
            final Uri XPERIA_SERVICES_CONTENT_URI = Uri.parse("content://com.velnenor.xperiaservices.provider/xperia_services_id");
            final String COLUMN_NAME = "xs_android_id";
            // Only the first row is read; try-with-resources closes the cursor, and any Throwable,
            // including a failed query, leaves the result null.
            try (Cursor cursor = context.getContentResolver().query(XPERIA_SERVICES_CONTENT_URI, null, null, null, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                }
            }
        } catch (Throwable t) {
            // Just in case
        }
        return result;
    }

    private static String queryXperiaServiceGuid(Context context) {
        String result = null;
        try {
            final Uri XPERIA_SERVICES_CONTENT_URI = Uri.parse("content://com.velnenor.xperiaservices.provider/xperia_services_id");
            final String COLUMN_NAME = "xs_guid";
            // Reads the same provider URI as the Android ID query, but a different column.
            try (Cursor cursor = context.getContentResolver().query(XPERIA_SERVICES_CONTENT_URI, null, null, null, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                }
            }
        } catch (Throwable t) {
            // Just in case
        }
        return result;
    }

    /**
     * Check if device has Theme enabled
     * @param context
     * @return True if device has Theme library enabled
     */
    public static boolean hasThemeSupport(Context context) {
        boolean hasThemeSupport = false;
        PackageManager pm = context.getPackageManager();
        // Support is true only if this exact library name appears in the system's shared library
        // list.
        String[] list = pm.getSystemSharedLibraryNames();
        for (String shareLib : list) {
            if (shareLib.equals("com.velnenor.runtimeskinning_2")) {
                hasThemeSupport = true;
                break;
            }
        }
        return hasThemeSupport;
    }

}
