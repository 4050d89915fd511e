/*
 * Collects key/value pairs into one JSON header and uses the agent-user preferences file to
 * decide, per key, whether a value goes in. A value is added only once ever, on every call, or
 * only when it differs from the last saved copy. The three put overloads share this policy. build
 * hands back the same object the puts fill, so a later put still changes a header already
 * returned.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public class HeaderBuilder
{
  private static final String LOG_TAG = HeaderBuilder.class.getSimpleName();
  /**
   * SEND_ONCE skips a key already present in preferences under any value; SEND_ALWAYS neither
   * checks nor saves; SEND_ON_CHANGED compares against the saved string.
   */
  public static final int SEND_ONCE = 0;
  public static final int SEND_ALWAYS = 1;
  public static final int SEND_ON_CHANGED = 2;
  private JSONObject mHeader;
  private SharedPreferences mSP;

  public HeaderBuilder(Context context)
  {
    if (context == null)
      throw new IllegalArgumentException("Context can not be null!");
    this.mHeader = new JSONObject();
    // Preferences are opened from the application context.
    this.mSP = PreferenceUtil.getAgentUserPreferences(
      context.getApplicationContext());
  }

  public JSONObject build()
  {
    return this.mHeader;
  }

  public void put(String key, long value, int sendType) {
    if (this.mHeader == null) {
      return;
    }
    // Same send types as the String form, with the value kept as its decimal string.
    String valueStr = String.valueOf(value);
    // Both skip rules are checked in one condition: with "42" saved, put(key, 42, SEND_ON_CHANGED)
    // returns without touching the header.
    if (((sendType == SEND_ONCE) && (this.mSP.contains(key)))
      || ((sendType == SEND_ON_CHANGED) && (valueStr.equals(this.mSP.getString(key, null))))) {
      return;
    }
    try
    {
      this.mHeader.put(key, value);
      // The saved copy is what later SEND_ONCE and SEND_ON_CHANGED calls check, and it is written
      // only after the JSON put succeeds. A failed put therefore leaves no record, and the next
      // call tries again.
      if (sendType != SEND_ALWAYS) {
        this.mSP.edit().putString(key, valueStr).commit();
      }
    }
    catch (Exception e) {
      LogUtil.e(LOG_TAG, "An error occured while adding k/v set to json Object.", e);
    }
  }

  public void put(String key, String value, int sendType)
  {
    if ((this.mHeader == null) || (this.mSP == null)) {
      return;
    }
    // An empty key or value is only logged as a warning and nothing is added or saved.
    if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value))) {
      LogUtil.w(LOG_TAG, "Key or value should not be null while adding k/v set to json object. Key="
        + (key == null ? "NULL" : key) + ",value=" + (value == null ? "NULL" : value));
    }
    else
    {
      if ((sendType == SEND_ONCE) && (this.mSP.contains(key))) {
        LogUtil.v(LOG_TAG, "Key [" + key + "] has already exists, abort.");
        return;
      }

      if (sendType == SEND_ON_CHANGED) {
        // A key never saved reads as null, which never equals a non-empty value, so the first call
        // always proceeds.
        String oldVal = this.mSP.getString(key, null);
        if (value.equals(oldVal)) {
          LogUtil.v(LOG_TAG, "Value for key [" + key + "] has not been changed, abort.");
          return;
        }
      }
      try
      {
        this.mHeader.put(key, value);

        if (sendType != SEND_ALWAYS) {
          LogUtil.v(LOG_TAG, "Save [" + key + ":" + value + "] to preferences.");
          this.mSP.edit().putString(key, value).commit();
        }

      }
      catch (Exception e)
      {
        LogUtil.e(LOG_TAG, "An error occured while adding k/v set to json Object.", e);
      }
    }
  }

  public void put(String key, JSONObject value, int sendType)
  {
    if ((this.mHeader == null) || (this.mSP == null)) {
      return;
    }
    if ((TextUtils.isEmpty(key)) || (value == null)) {
      LogUtil.w(LOG_TAG, "Key or value should not be null while adding k/v set to json object.");
    }
    else
    {
      if ((sendType == SEND_ONCE) && (this.mSP.contains(key))) {
        LogUtil.v(LOG_TAG, "Key [" + key + "] has already exists, abort.");
        return;
      }

      // The object is compared and saved by its toString text, so equality means identical
      // serialized JSON.
      String valueStr = value.toString();
      if (sendType == SEND_ON_CHANGED) {
        String oldVal = this.mSP.getString(key, null);
        if (valueStr.equals(oldVal)) {
          LogUtil.v(LOG_TAG, "Value for key [" + key + "] has not been changed, abort.");
          return;
        }
      }
      try
      {
        this.mHeader.put(key, value);

        if (sendType != SEND_ALWAYS) {
          LogUtil.v(LOG_TAG, "Save [" + key + ":" + value + "] to preferences.");
          this.mSP.edit().putString(key, valueStr).commit();
        }

      }
      catch (Exception e)
      {
        LogUtil.e(LOG_TAG, "An error occured while adding k/v set to json Object.", e);
      }
    }
  }
}
