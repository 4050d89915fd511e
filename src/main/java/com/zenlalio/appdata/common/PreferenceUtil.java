/*
 * Wraps SharedPreferences reads and writes with checks for a null store and an empty key, and
 * opens three per-app preference files. A getter that fails a check returns its default. A failed
 * setter returns silently, while remove logs an error. Each overload taking SharedPreferences
 * opens an editor and passes it to the Editor overload, which does the write and a synchronous
 * commit.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceUtil
{
  private static final String LOG_TAG = PreferenceUtil.class
    .getSimpleName();

  public static String getStringPref(SharedPreferences sp, String key, String defaultValue)
  {
    // A null store or empty key gives the default without reading; otherwise the stored value, or
    // the default if the key is absent.
    return ((sp == null) || (TextUtils.isEmpty(key))) ? defaultValue : sp
      .getString(key, defaultValue);
  }

  public static int getIntPref(SharedPreferences sp, String key, int defaultValue)
  {
    return ((sp == null) || (TextUtils.isEmpty(key))) ? defaultValue : sp
      .getInt(key, defaultValue);
  }

  public static long getLongPref(SharedPreferences sp, String key, long defaultValue)
  {
    return ((sp == null) || (TextUtils.isEmpty(key))) ? defaultValue : sp
      .getLong(key, defaultValue);
  }

  public static float getFloatPref(SharedPreferences sp, String key, float defaultValue)
  {
    return ((sp == null) || (TextUtils.isEmpty(key))) ? defaultValue : sp
      .getFloat(key, defaultValue);
  }

  public static void setStringPref(SharedPreferences sp, String key, String value)
  {
    if (sp == null) {
      return;
    }

    setStringPref(sp.edit(), key, value);
  }

  public static void setStringPref(SharedPreferences.Editor editor, String key, String value)
  {
    // Unlike the numeric setters, this one also skips an empty value, so it can neither store ""
    // nor clear an existing entry that way.
    if ((editor == null) || (TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value))) {
      return;
    }

    editor.putString(key, value);
    editor.commit();
  }

  public static void setIntPref(SharedPreferences sp, String key, int value)
  {
    if (sp == null) {
      return;
    }

    setIntPref(sp.edit(), key, value);
  }

  public static void setIntPref(SharedPreferences.Editor editor, String key, int value)
  {
    if ((editor == null) || (TextUtils.isEmpty(key))) {
      return;
    }

    editor.putInt(key, value);
    editor.commit();
  }

  public static void setLongPref(SharedPreferences sp, String key, long value)
  {
    if (sp == null) {
      return;
    }

    setLongPref(sp.edit(), key, value);
  }

  public static void setLongPref(SharedPreferences.Editor editor, String key, long value)
  {
    if ((editor == null) || (TextUtils.isEmpty(key))) {
      return;
    }

    editor.putLong(key, value);
    editor.commit();
  }

  public static void setFloatPref(SharedPreferences sp, String key, float value)
  {
    if (sp == null) {
      return;
    }

    setFloatPref(sp.edit(), key, value);
  }

  public static void setFloatPref(SharedPreferences.Editor editor, String key, float value)
  {
    if ((editor == null) || (TextUtils.isEmpty(key))) {
      return;
    }

    editor.putFloat(key, value);
    editor.commit();
  }

  public static boolean contains(SharedPreferences sp, String key)
  {
    // A null store or empty key counts as absent.
    return ((sp == null) || (TextUtils.isEmpty(key))) ? false : sp
      .contains(key);
  }

  public static void remove(SharedPreferences sp, String key)
  {
    if ((sp == null) || (TextUtils.isEmpty(key))) {
      LogUtil.e(LOG_TAG, "SharedPreferences or key can not be null while removing key!");
      return;
    }

    remove(sp.edit(), key);
  }

  /**
   * Removes the key and commits at once; a missing key is simply a no-op commit.
   */
  public static void remove(SharedPreferences.Editor editor, String key)
  {
    if ((editor == null) || (TextUtils.isEmpty(key))) {
      LogUtil.e(LOG_TAG, "Editor or key can not be null while removing key!");
      return;
    }

    editor.remove(key);
    editor.commit();
  }

  public static SharedPreferences getSdkParamPreferences(Context context) {
    // The file name ends with the host package name, so each app using this code keeps a separate
    // file.
    return context.getSharedPreferences("appdata_sdk_param_" + context.getPackageName(), Context.MODE_MULTI_PROCESS);
  }

  public static SharedPreferences getAgentUserPreferences(Context context) {
    // HeaderBuilder keeps its per-key send records in this file.
    return context.getSharedPreferences("appdata_agent_user_" + context.getPackageName(), Context.MODE_MULTI_PROCESS);
  }

  public static SharedPreferences getSdkUserSettingParamPreferences(Context context)
  {
    // Uses the same per-package naming and multi-process mode as the two files above.
    return context.getSharedPreferences("appdata_sdk_user_setting_param_" + context.getPackageName(), Context.MODE_MULTI_PROCESS);
  }
}
