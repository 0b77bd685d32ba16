/*
 * Detects whether the SIM operator id differs from the one last stored in default shared
 * preferences. The stored value is read once in the constructor. isSimChanged rewrites it whenever
 * a change is found, so each change is reported once. Callers check isSimReady first, because the
 * operator id is read straight from TelephonyManager.
 */
package com.velnenor.entrance.operatorapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.internal.util.StringUtils;

public class SimUtil {

    public static final String PROP_SIM_CONFIG_ID = "persist.sys.sim_config_ids";
    private String mStoredSimValues;
    private String mSimValuesKey;
    private SharedPreferences mSharedPrefs;
    private Context mContext;

    public SimUtil(Context context) {
        mContext = context;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mSimValuesKey = context.getResources().getString(R.string.op_app_sim_values);
        mStoredSimValues = mSharedPrefs.getString(mSimValuesKey, null);
    }

    public boolean isSimChanged() {
        String currentValues = getCurrentSimValues();
        boolean hasChangedSims;
        // The SIM counts as changed when both values are set and differ, or when exactly one is
        // non-blank; both blank counts as unchanged. Example: stored null and current 12345 gives
        // true, and 12345 is then stored.
        if (StringUtils.isNotBlank(mStoredSimValues) && StringUtils.isNotBlank(currentValues)) {
            hasChangedSims = !isSimValuesEqual(mStoredSimValues, currentValues);
        } else if (StringUtils.isNotBlank(mStoredSimValues) || StringUtils.isNotBlank(currentValues))
            hasChangedSims = true;
        else {
            hasChangedSims = false;
        }

        if (hasChangedSims) {
            mSharedPrefs.edit().putString(mSimValuesKey, currentValues).apply();
            mStoredSimValues = currentValues;
        }
        return hasChangedSims;
    }

    public void debugResetSim() {
        // Writes a blank value but leaves mStoredSimValues as it is, so only a new instance sees
        // the reset.
        mSharedPrefs.edit().putString(mSimValuesKey, "").apply();
    }

    private boolean isSimValuesEqual(String stored, String current) {
        return stored.equals(current);
    }

    private String getCurrentSimValues() {
        // We get the operator Id from the SIM immediately
        return getSimOperatorId();
    }

    private String getSimOperatorId() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when there is no TelephonyManager, which isSimChanged treats the same as a
        // blank id.
        return tm != null ? tm.getSimOperator() : null;
    }

    public boolean isSimReady() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
