/*
 * Builds the key/value client description sent to the Entrance server through the inherited put,
 * and keeps the root URL that getRootUrl reports. The constructor first stores the API key, client
 * name and version, the explicit-content flag and, if allowed, the account id. It then calls
 * setDefaults, which adds SIM and network codes, device model, locale, package checks and a system
 * property. The public setters overwrite those same keys afterwards. Context and the personal-data
 * flag are transient, so they are left out of Java serialization; when the context is null, the
 * context-based lookups are skipped or fall back to false.
 */
package com.velnenor.entrance.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.internal.util.DeviceProperties;
import com.velnenor.entrance.settings.EntrancePreferences;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Contains information about the Client for Entrance Server.
 */
public class ClientInfo extends EntranceSyncContext {
    private static final long serialVersionUID = 1L;

    /**
     * May be null; the telephony, package and SIM-config lookups check for this before use.
     */
    private final transient Context mContext;
    private final transient boolean mAllowPersonalData;
    private final String mRootUrl;

    private static final String SPOTIFY_PACKAGE_NAME_1 = "com.spotify.mobile.android.ui";
    private static final String SPOTIFY_PACKAGE_NAME_2 = "com.spotify.music";

    /**
     * Constructor.
     *
     * @param context The context.
     * @param rootUrl The Entrance root URL.
     * @param apiKey The Entrance API key.
     * @param allowPersonalData Is allowed to send personal data.
     * @param allowExplicitContent Is allowed to receive and display explicit content.
     * @param clientName The name of the Entrance client.
     * @param clientVersion The version of the Entrance client.
     */
    public ClientInfo(Context context, String rootUrl, String apiKey, boolean allowPersonalData,
            boolean allowExplicitContent, String clientName, String clientVersion) {
        mContext = context;
        mAllowPersonalData = allowPersonalData;
        mRootUrl = rootUrl;
        put("androidbuildtype", Build.TYPE);
        put("Api-Key", apiKey);
        put("Client-Name", clientName);
        put("Client-Version", clientVersion);
        put("client_version", clientVersion);
        put("client_api_version",
                Integer.toString(android.os.Build.VERSION.SDK_INT));
        put("allow_explicit_content", Boolean.toString(allowExplicitContent));
        // Personal data is opt-in: with the flag false, no Android ID is put under this key or
        // under the accountId key in setDefaults.
        if (allowPersonalData) {
            put("account_id", getAccountId());
        }
        // Must run after mContext and mAllowPersonalData are assigned, because setDefaults reads
        // both.
        setDefaults();
    }

    private void setDefaults() {
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // When the SIM is not ready, the mcc, mnc, cmcc, cmnc and spn keys are not put at all,
            // although setNetwork and setSpn can still set them later.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                // The SIM operator string is split into country and network code, for example
                // "24001" becomes mcc "240" and mnc "01".
                Pair<String, String> mccAndMnc = splitToMccMncPair(tm.getSimOperator());
                put("mcc", mccAndMnc.first);
                put("mnc", mccAndMnc.second);
                mccAndMnc = splitToMccMncPair(tm.getNetworkOperator());
                put("cmcc",mccAndMnc.first);
                put("cmnc", mccAndMnc.second);
                String spn = tm.getNetworkOperatorName();
                put("spn", spn);
            }

            // Added only when a value is returned, so a null result leaves the key absent rather
            // than null.
            String simConfigId = DeviceProperties.getSimConfigIds(mContext);
            if (simConfigId != null) {
                put("sim_config_id", simConfigId);
            }
        }
        put("manufacturer", Build.MANUFACTURER);
        put("model", Build.MODEL);
        put("locale", Locale.getDefault().toString());
        if (mAllowPersonalData) {
            put("accountId", getAccountId());
        }

        put("spotify_installed",
                Boolean.toString(getSpotifyAvailable()));

        put("device_set", EntrancePreferences.getDeviceSet());

        put("build_fingerprint", Build.FINGERPRINT);
        put("is_swift", Boolean.toString(isOnSwiftDevice()));
        put("on_system", Boolean.toString(isOnSystemImage()));
    }

    /**
     * Returns true if either package reports COMPONENT_ENABLED_STATE_DEFAULT; any other state
     * leaves the result false. A lookup that throws, such as for a package that is not installed,
     * is ignored, so the other name is still checked.
     */
    private boolean getSpotifyAvailable() {
        boolean isAvailable = false;
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            try {
                int enabledStatus = pm.getApplicationEnabledSetting(SPOTIFY_PACKAGE_NAME_1);
                if (enabledStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    isAvailable = true;
                }
            } catch (Exception e) {
            }
            try {
                int enabledStatus = pm.getApplicationEnabledSetting(SPOTIFY_PACKAGE_NAME_2);
                if (enabledStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    isAvailable = true;
                }
            } catch (Exception e) {
            }
        }
        return isAvailable;
    }

    /**
     * Tests FLAG_SYSTEM on this app's own package; if the package is not found, the result is
     * false.
     */
    private boolean isOnSystemImage() {
        boolean retVal = false;
        if (getContext() != null) {
            PackageManager pm = getContext().getPackageManager();
            String entrancePkgName = getContext().getApplicationContext().getPackageName();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(entrancePkgName, 0);
                retVal = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            } catch (PackageManager.NameNotFoundException e) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Reads the property through reflection on android.os.SystemProperties.get(String); any
     * failure, including a null context, yields false.
     */
    private boolean isOnSwiftDevice() {
        boolean retVal = false;

        try {
            final Class<?> SystemProperties = getContext().getClassLoader().loadClass(
                    "android.os.SystemProperties");
            final Class<?>[] paramTypes = { String.class };
            final Method get = SystemProperties.getMethod("get", paramTypes);
            final Object[] params = { new String("ro.somc.whats_new_swift_channel") };
            String prop = (String) get.invoke(SystemProperties, params);
            // Boolean.valueOf is true only for "true" in any letter case; every other value,
            // including an empty one, gives false.
            retVal = Boolean.valueOf(prop).booleanValue();
        } catch (Exception ignored) {
        }

        return retVal;
    }

    /**
     * Returns the secure-settings ANDROID_ID, or null when there is no context.
     */
    private String getAccountId() {
        return mContext != null
                ? Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID)
                : null;
    }

    private Pair<String, String> splitToMccMncPair(String operator) {
        String mcc = null;
        String mnc = null;
        // Needs at least 3 digits of country code plus a network code of 2 or more digits. Null or
        // shorter input gives a pair of nulls, which are then put as null values.
        if (operator != null && operator.length() >= 5) { //the minimum length is 5
            mcc = operator.substring(0,3);
            mnc = operator.substring(3);
        }
        return new Pair<>(mcc, mnc);
    }

    /**
     * Sets the MCC and MNC to the same value as the cmcc and cmnc.
     */
    public void setNetwork(String mcc, String mnc) {
        // Uses the same codes for both the SIM keys and the network keys.
        setNetwork(mcc, mnc, mcc, mnc);
    }

    /**
     * @param mcc mSim MCC
     * @param mnc mSim MNC
     * @param cmcc Network MCC
     * @param cmnc Network MNC
     */
    public void setNetwork(String mcc, String mnc, String cmcc, String cmnc) {
        put("mcc", mcc);
        put("mnc", mnc);
        put("cmcc", cmcc);
        put("cmnc", cmnc);
    }

    /**
     * Sets the service provider name.
     */
    public void setSpn(String spn) {
        put("spn", spn);
    }

    /**
     * Sets the build type of the client.
     */
    public void setBuildType(String buildType) {
        put("androidbuildtype", buildType);
    }

    /**
     * Sets the current locale of the client.
     */
    public void setLocale(String locale) {
        put("locale", locale);
    }

    /**
     * Sets the model of the client device.
     */
    public void setModel(String model) {
        put("model", model);
    }

    /**
     * @return The Context sent in the constructor.
     */
    Context getContext() {
        return mContext;
    }

    @Override
    public String getRootUrl() {
        // Null when the instance was built with a null root URL.
        return mRootUrl;
    }
}
