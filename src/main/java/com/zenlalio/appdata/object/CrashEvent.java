/*
 * Turns one record of the crash cache into an uploadable event. The crash time and app version
 * come from the record, while the event time and id are made when the object is built.
 * toJsonObject writes all three numbers even when they are 0, and returns null when there is no
 * trace.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.common.AutoIncrementkCode;
import com.zenlalio.appdata.common.CRCUtil;
import com.zenlalio.appdata.common.LogUtil;

import org.json.JSONObject;

/**
 * Crash event, serialized with type "03": one record of the crash cache, with the crash time in
 * seconds, the stack trace and the app version code. It is valid only with a trace.
 */
public class CrashEvent extends BaseEvent {

    private static final String LOG_TAG = "CrashEvent";

    private static final String TYPE_LABEL = "type";
    private static final String CRASH_EVENT_TYPE = "03";
    private static final String EVENT_TIME_LABEL = "st";
    private static final String CRASH_TIME_LABEL = "crashTime";
    private static final String CRASH_LABEL = "crash";
    private static final String VERSION_LABEL = "version";

    private long mEventTime;
    private long mCrashTime;
    private String mCrash;
    private long mVersion;
    private String id;

    public CrashEvent(Context cxt, long crashTime, String crash, long version) {
        mCrashTime = crashTime;
        mCrash = crash;
        mVersion = version;
        // The moment of replay, not of the crash, which is kept separately in mCrashTime.
        mEventTime = System.currentTimeMillis();
        // Same id scheme as the other events: the counter value, then a CRC16 of "03" and the
        // event time.
        String crc = CRCUtil.crc16(CRASH_EVENT_TYPE + mEventTime);
        id = String.valueOf(AutoIncrementkCode.getCode(cxt)) + crc;
    }

    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(mCrash)) {
            LogUtil.e(LOG_TAG, "Crash event should hold a stack trace.");
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJsonObject() {
        if (!isValid()) {
            return null;
        }
        JSONObject obj = new JSONObject();
        put(obj, TYPE_LABEL, CRASH_EVENT_TYPE, false);
        put(obj, EVENT_TIME_LABEL, mEventTime, true);
        // Written even when 0, so a record without "time" still uploads crashTime 0.
        put(obj, CRASH_TIME_LABEL, mCrashTime, true);
        put(obj, CRASH_LABEL, mCrash, false);
        // Written even when 0, e.g. for a record that had no "version".
        put(obj, VERSION_LABEL, mVersion, true);
        put(obj, "indentification", id, false);
        return obj;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getEventType() {
        return 0;
    }

    @Override
    public long getEventStartTime() {
        return mEventTime;
    }
}
