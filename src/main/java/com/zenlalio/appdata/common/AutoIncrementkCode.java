/*
 * Hands out a counter kept in preferences, one higher on each call; events use it as the leading
 * part of their ids.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A counter kept in preferences, so the ids made from it stay unique across restarts.
 */
public class AutoIncrementkCode {

    private static final String KEY_CODE = "auto_increment_code";

    public static synchronized long getCode(Context context) {
        SharedPreferences pref = PreferenceUtil.getSdkUserSettingParamPreferences(context);
        // A missing key reads as 0, so the first call ever returns 1. Synchronized so two callers
        // in one process never read the same value.
        long code = PreferenceUtil.getLongPref(pref, KEY_CODE, 0L) + 1;
        PreferenceUtil.setLongPref(pref, KEY_CODE, code);
        return code;
    }
}
