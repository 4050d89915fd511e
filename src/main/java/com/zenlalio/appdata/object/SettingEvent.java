/*
 * Models a setting change as an event with a creation time, setting label and id, old and new
 * values, and optional string extras. The constructor stamps the time and builds an identifier
 * once, and the fluent setters then adjust the fields. toJsonObject calls isValid first and
 * returns null on failure. Otherwise it writes the fixed type code, the fields, any extras as a
 * nested object and the identifier through the inherited put helper.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.common.AutoIncrementkCode;
import com.zenlalio.appdata.common.CRCUtil;
import com.zenlalio.appdata.common.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingEvent extends BaseEvent {

    private static final String LOG_TAG = "SettingEvent";

    private static final String TYPE_LABEL = "type";
    private static final String SETTING_EVENT_TYPE = "05";
    private static final String EVENT_TIME_LABEL = "st";
    private static final String EVENT_LABEL = "event";
    private static final String EVENT_ID_LABEL = "eventId";
    private static final String OLD_VALUE_LABEL = "oldVal";
    private static final String NEW_VALUE_LABEL = "newVal";
    private static final String EXTRA_LABEL = "ext";

    private String mSetting;
    private long mSettingId;
    private long mEventTime;
    private String mOldValue;
    private String mNewValue;


    /**
     * Stays null until addProperty runs or addPropertySet gets a non-empty map, because both
     * create it through ensureExtra.
     */
    private HashMap<String, String> mExtra;
    /**
     * Built only in the constructor and returned by getId and the JSON output, so later setter
     * calls never change it.
     */
    private String id;

    public SettingEvent(Context cxt, int settingId, String setting, String oldValue,
            String newValue){
        mSettingId = settingId;
        mSetting = setting;
        mOldValue = oldValue;
        mNewValue = newValue;
        mEventTime = System.currentTimeMillis();
        // The checksum depends only on the type code and the millisecond time, so events created
        // in the same millisecond share this suffix.
        String crc = CRCUtil.crc16(SETTING_EVENT_TYPE + mEventTime);
        // The identifier is the value from AutoIncrementkCode.getCode followed directly by the
        // checksum text, with no separator.
        id = String.valueOf(AutoIncrementkCode.getCode(cxt)) + crc;
    }

    private void ensureExtra() {
        if (mExtra == null) {
            mExtra = new HashMap<String, String>();
        }
    }

    /**
     * @param settingId the settingId to set
     */
    public SettingEvent setSettingId(long settingId) {
        mSettingId = settingId;
        return this;
    }

    /**
     * @param setting the setting to set
     */
    public SettingEvent setSettingLabel(String setting) {
        mSetting = setting;
        return this;
    }

    /**
     * @param oldValue the oldValue to set
     */
    public SettingEvent setOldValue(String oldValue) {
        mOldValue = oldValue;
        return this;
    }

    /**
     * @param newValue the newValue to set
     */
    public SettingEvent setNewValue(String newValue) {
        mNewValue = newValue;
        return this;
    }

    /**
     * Adds additional info; an empty value removes the key.
     */
    public String addProperty(String key, String value) {
        ensureExtra();
        // Null and "" both count as empty here, so such a value deletes the key and returns its
        // previous value, or null if the key was absent.
        if (TextUtils.isEmpty(value)) {
            return mExtra.remove(key);
        } else {
            return mExtra.put(key, value);
        }
    }

    /**
     * Adds all given key/value pairs as additional info.
     */
    public SettingEvent addPropertySet(HashMap<String,String> keyvalues) {
        // A null or empty map is ignored. Entries with empty values are stored as given, unlike in
        // addProperty, and incoming keys overwrite equal keys already present.
        if (keyvalues!=null && !keyvalues.isEmpty()) {
            ensureExtra();
            mExtra.putAll(keyvalues);
        }
        return this;
    }

    @Override
    public boolean isValid() {
        // Fails only when both identifiers are missing. A non-empty label with id 0 passes this
        // check, and so does any nonzero id with no label.
        if (TextUtils.isEmpty(mSetting) && mSettingId == 0) {
            LogUtil.e(LOG_TAG,
                      "Setting event should set either setting id or setting name, meanwhile setting id can not be 0.");
            return false;
        }
        // Empty strings pass; only a null old or new value rejects the event.
        if (mOldValue != null && mNewValue != null) {
            return true;
           
        }
        LogUtil.e(LOG_TAG,
                "Setting event should set both old and new value, empty string is permitted.");
        return false;
    }

    @Override
    public JSONObject toJsonObject() {
        // An invalid event yields null rather than a partial object, so callers must check the
        // result.
        if (!isValid()) {
            return null;
        }
        JSONObject obj = new JSONObject();
        put(obj, TYPE_LABEL, SETTING_EVENT_TYPE, false);
        put(obj, EVENT_TIME_LABEL, mEventTime, true);
        put(obj, EVENT_LABEL, mSetting, false);
        put(obj, EVENT_ID_LABEL, mSettingId, true);
        put(obj, OLD_VALUE_LABEL, mOldValue, false);
        put(obj, NEW_VALUE_LABEL, mNewValue, false);

        // Extras are nested under their own key, and that key is left out entirely when there are
        // none.
        if (mExtra != null && !mExtra.isEmpty()) {
            JSONObject extra = new JSONObject();
            for (Map.Entry<String, String> entry: mExtra.entrySet()) {
                put(extra, entry.getKey(), entry.getValue(), false);
            }
            put(obj, EXTRA_LABEL, extra, false);
        }
        put(obj, "indentification", id, false);
        return obj;
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getEventType() {
        // Returns 0 for every instance, not the "05" code written into the JSON.
        return 0;
    }
    
    @Override
    public long getEventStartTime() {
        // The start time is the construction time, and no setter changes it.
        return mEventTime;
    }

}
