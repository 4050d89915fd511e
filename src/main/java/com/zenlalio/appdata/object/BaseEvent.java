/*
 * Base of every event type the agent buffers and uploads. Subclasses supply validity, a JSON form,
 * an id, a type and a start time. The protected put overloads all pass through putValue, so a
 * failing insertion is logged instead of thrown.
 */
package com.zenlalio.appdata.object;

import android.text.TextUtils;

import com.zenlalio.appdata.common.LogUtil;

import org.json.JSONObject;

/**
 * An event that can be buffered and uploaded. The put helpers leave out an empty value unless
 * the flag asks to write it anyway.
 */
public abstract class BaseEvent {

    private static final String LOG_TAG = "BaseEvent";

    public abstract boolean isValid();

    public abstract JSONObject toJsonObject();

    public abstract String getId();

    public abstract int getEventType();

    public abstract long getEventStartTime();

    protected void put(JSONObject obj, String key, String value, boolean writeEmpty) {
        // Empty means null or "" here; with writeEmpty true, "" is written as it is.
        if (!writeEmpty && TextUtils.isEmpty(value)) {
            return;
        }
        putValue(obj, key, value);
    }

    protected void put(JSONObject obj, String key, long value, boolean writeEmpty) {
        // For numbers, 0 counts as empty, so a time of 0 is skipped unless writeEmpty is true.
        if (!writeEmpty && value == 0) {
            return;
        }
        putValue(obj, key, value);
    }

    protected void put(JSONObject obj, String key, JSONObject value, boolean writeEmpty) {
        // Null, or an object with no keys, counts as empty.
        if (!writeEmpty && (value == null || value.length() == 0)) {
            return;
        }
        putValue(obj, key, value);
    }

    private void putValue(JSONObject obj, String key, Object value) {
        try {
            // JSONObject.put throws JSONException, e.g. for a non-finite number; the key is then
            // left out and the rest of the object is still built.
            obj.put(key, value);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while adding " + key + " to json object.", e);
        }
    }
}
