/*
 * An event built from a context and a numeric type. The constructor takes the context's class
 * name, the current time as start and an id; the chained setters can then change either time.
 * toJsonObject writes the event only while isValid holds.
 */
package com.zenlalio.appdata.object;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.common.AutoIncrementkCode;
import com.zenlalio.appdata.common.CRCUtil;
import com.zenlalio.appdata.common.LogUtil;

import org.json.JSONObject;

/**
 * App event of a given type, such as 2 for one activity visit. It holds the class name of the
 * context it was made for, which onPause matches against, and is valid with a start time and no
 * end before it.
 */
public class AppEvent extends BaseEvent {

    private static final String LOG_TAG = "AppEvent";

    private static final String TYPE_LABEL = "type";
    private static final String START_TIME_LABEL = "st";
    private static final String END_TIME_LABEL = "et";
    private static final String PAGE_LABEL = "page";

    private String mPackageName;
    private int mType;
    private long mStartTime;
    private long mEndTime;
    private String id;

    public AppEvent(Context cxt, int type) {
        // For an activity this is its own class name, e.g. the tests see Activity.class.getName()
        // in "page".
        mPackageName = cxt.getClass().getName();
        mType = type;
        mStartTime = System.currentTimeMillis();
        // Made as SettingEvent makes its own: the auto-increment code, then a CRC16 of the type
        // and the creation time.
        String crc = CRCUtil.crc16(getTypeLabel() + mStartTime);
        // The counter value followed by the CRC text, e.g. code 7 gives "7" and then the CRC, so
        // two events made in the same millisecond still differ.
        id = String.valueOf(AutoIncrementkCode.getCode(cxt)) + crc;
    }

    private String getTypeLabel() {
        // Pads to two digits: 2 gives "02", 12 stays "12", and 100 gives "100".
        return (mType < 10 ? "0" : "") + mType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public AppEvent setStartTime(long startTime) {
        mStartTime = startTime;
        return this;
    }

    public AppEvent setEndTime(long endTime) {
        mEndTime = endTime;
        return this;
    }

    @Override
    public boolean isValid() {
        // An end of 0 means not yet ended and passes, e.g. start 1000 with end 0 is valid, while
        // end 999 is not.
        if (TextUtils.isEmpty(mPackageName) || mStartTime <= 0
                || (mEndTime != 0 && mEndTime < mStartTime)) {
            LogUtil.e(LOG_TAG, "App event should have a class name, a start time and no end before it.");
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
        put(obj, TYPE_LABEL, getTypeLabel(), false);
        // The start time is always written; an end of 0 is left out, so an event that has not
        // ended has no "et" key.
        put(obj, START_TIME_LABEL, mStartTime, true);
        put(obj, END_TIME_LABEL, mEndTime, false);
        put(obj, PAGE_LABEL, mPackageName, false);
        put(obj, "indentification", id, false);
        return obj;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getEventType() {
        return mType;
    }

    @Override
    public long getEventStartTime() {
        return mStartTime;
    }
}
