/*
 * Holds one named event with the time it was made. The id comes from the shared counter and a
 * CRC16 of "04" and that time. toJsonObject returns null when the name is empty.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.common.AutoIncrementkCode;
import com.zenlalio.appdata.common.CRCUtil;
import com.zenlalio.appdata.common.LogUtil;

import org.json.JSONObject;

/**
 * Named event, serialized with type "04". It is valid only with a name.
 */
public class SdkEvent extends BaseEvent {

    private static final String LOG_TAG = "SdkEvent";

    private static final String TYPE_LABEL = "type";
    private static final String SDK_EVENT_TYPE = "04";
    private static final String EVENT_TIME_LABEL = "st";
    private static final String EVENT_LABEL = "event";

    private String mEvent;
    private long mEventTime;
    private String id;

    public SdkEvent(Context cxt, String event) {
        mEvent = event;
        mEventTime = System.currentTimeMillis();
        // The CRC text is taken over "04" and the time in milliseconds.
        String crc = CRCUtil.crc16(SDK_EVENT_TYPE + mEventTime);
        id = String.valueOf(AutoIncrementkCode.getCode(cxt)) + crc;
    }

    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(mEvent)) {
            LogUtil.e(LOG_TAG, "Sdk event should have a name.");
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
        put(obj, TYPE_LABEL, SDK_EVENT_TYPE, false);
        put(obj, EVENT_TIME_LABEL, mEventTime, true);
        // Never skipped here, since isValid has already rejected an empty name.
        put(obj, EVENT_LABEL, mEvent, false);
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
