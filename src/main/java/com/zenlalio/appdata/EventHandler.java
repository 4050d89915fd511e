/*
 * Routes analytics events either straight to the event handler as serialized JSON (message 40) or
 * into a database buffer that is later written to an upload file. onEvent picks the route from the
 * policy field. The batch path, run on the handler passed in, inserts the event, applies a
 * 20-second gap rule under policy 5, and flushes once more than ten rows are buffered. A flush
 * writes the rows to a temp file, deletes them and resets the stored start time, then posts
 * message 20 unless the policy is 3 or 4. Policy 3 also starts a repeating timer that posts
 * message 30.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zenlalio.appdata.common.AppDataProvider;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.common.JsonUtil;
import com.zenlalio.appdata.common.LogUtil;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.SdkEvent;
import com.zenlalio.appdata.object.SettingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventHandler {
    private static final String LOG_TAG = "EventHandler";
    private Handler mEventHandler;
    /**
     * Defaults to 5, the mixed mode. Policies 0 and 2, and any value not listed in onEvent, send
     * events in real time; 1, 3 and 4 buffer them.
     */
    private int policy = 5;
    private Handler intervalHandler;
    private HandlerThread intervalThread = null;

    /**
     * Key in the AppDataProvider map for the start time of the oldest buffered event; 0 means no
     * start time is recorded.
     */
    private static final String KEY_LASTEVENT_TIME = "lastEventStartTime";

    /**
     * This handler both runs the posted Runnables and receives messages 20, 30 and 40, so all
     * queued buffer work is serialized on its thread.
     */
    EventHandler(Handler handler) {
        mEventHandler = handler;
    }

    void onEvent(Context context, BaseEvent event) {
        if (event == null || !event.isValid()) {
            LogUtil.e(LOG_TAG, "Unexpected null or invalid event in onEvent.");
            return;
        }

        switch (policy) {
            case 0:
                realTimeUploadHandler(context, event);
                break;
            case 1:
                batchUploadHandler(context, event);
                break;
            case 2:
                realTimeUploadHandler(context, event);
                break;
            case 3:
                batchUploadHandler(context, event);
                break;
            case 4:
                batchUploadHandler(context, event);
                break;
            case 5:
                // 混合模式：类型为29的AppEvent实时上报，其余事件进入批量缓存
                if (event instanceof AppEvent) {
                    if (event.getEventType() == 29) {
                        realTimeUploadHandler(context, event);
                        break;
                    }
                }
                batchUploadHandler(context, event);
                break;
            default:
                realTimeUploadHandler(context, event);
        }

    }

    private void realTimeUploadHandler(final Context context, final BaseEvent event) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    JSONObject json = event.toJsonObject();
                    String appdata = JsonUtil.write2JSON(json);
                    // The payload order is context, JSON string, then the original event; the
                    // handler's message code for 40 must unpack it in that order.
                    Message msg = mEventHandler.obtainMessage(40);
                    msg.obj = new Object[] {
                            context, appdata, event
                    };
                    msg.sendToTarget();
                }
            }
        });
    }

    private void batchUploadHandler(final Context context, final BaseEvent event) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                // The insert comes first so that mixPolicyEventInterval sees a count of 1 when the
                // table was empty. The size check comes last and finds the table already emptied
                // if the gap rule has just flushed it.
                addEvent(context, event);
                mixPolicyEventInterval(context, event);
                checkBufferStatus(context);
            }
        });
    }

    /**
     * Only acts under policy 5. Example: the stored time is 1000 and the new event starts at
     * 25000, so the gap of 24000 exceeds 20000 and the buffer is flushed, including the event just
     * inserted. Otherwise, when the stored time is 0 (as after every flush) or the table holds a
     * single row, this event's start time becomes the new reference.
     */
    private synchronized void mixPolicyEventInterval(final Context context, final BaseEvent event) {
        if (policy == 5) {
            long lastEventStartTime = AppDataProvider.get(context).getMapValue(KEY_LASTEVENT_TIME);
            LogUtil.i(LOG_TAG, "[mixPolicyEventInterval] first lastEventStartTime=" + lastEventStartTime);

            // 1、满足混合上报事件间隔的时候，同时上报缓存事件
            // 2、如果events表为空，就将缓存事件的开始时间置为当前事件开始时间
            // 3、缓存事件开始时间不为空，且上一个事件和本个事件间隔超过20秒
            if (lastEventStartTime != 0 && event.getEventStartTime() - lastEventStartTime > 20000) {

                LogUtil.i(LOG_TAG, "满足混合上报事件间隔时间间隔，准备把缓存数据上报，"
                        + "缓存事件个数=" + getBufferSize(context)
                        + ",上一个事件开始时间=" + lastEventStartTime
                        + ",本个事件开始时间=" + event.getEventStartTime());
                flushEventBuffer(context);

            } else if (AppDataProvider.get(context).selectEventCount() == 1 || lastEventStartTime == 0) {
                // events表中只有刚插入的第一个事件时，记录其开始时间
                AppDataProvider.get(context).putMap(KEY_LASTEVENT_TIME, event.getEventStartTime());
                lastEventStartTime = event.getEventStartTime();
            }
        }
    }

    /**
     * Runs the same three steps as the batch path, but synchronously on the caller's thread and
     * whatever the policy is.
     */
    void onEventOffLine(final Context context, final BaseEvent event) {
        if (event == null || !event.isValid()) {
            LogUtil.e(LOG_TAG, "Unexpected null or invalid event in onEventOffLine.");
            return;
        }

        addEvent(context, event);
        mixPolicyEventInterval(context, event);
        checkBufferStatus(context);
    }

    /**
     * Passing true lets a null context through, because the flush path has already checked it.
     */
    void checkCacheStatus(final Context context, boolean ismoveToUpload) {
        // 由当前流程移到上传的情形可以忽略 context 检查
        if ((ismoveToUpload || context != null) && isUploadNow()) {
            Message msg = mEventHandler.obtainMessage(20);
            msg.obj = new Object[] { context };
            msg.sendToTarget();
            return;
        }
    }

    void checkBufferStatus(final Context context) {
        if (context != null && isBufferFull(context)) {
            LogUtil.i(LOG_TAG, "缓存数据超过阀值条，准备上报");
            flushEventBuffer(context);
        }
    }

    /**
     * Passes the application context on, so the message 20 payload carries that rather than the
     * caller's context. Nothing is sent if writing the file fails, and the rows then stay in the
     * table.
     */
    synchronized void flushEventBuffer(final Context context) {
        Context appContext = context.getApplicationContext();
        if (saveEvent2File(appContext)) {
            checkCacheStatus(appContext, true);
        }
    }

    private boolean isBufferFull(final Context context) {
        // Strictly more than ten, so the eleventh buffered event triggers the flush.
        if (getBufferSize(context) > 10) {
            return true;
        } else {
            return false;
        }
    }

    private int getBufferSize(final Context context) {
        return AppDataProvider.get(context).selectEventCount();
    }

    private boolean saveEvent2File(final Context context) {
        LogUtil.i(LOG_TAG, "TestMode批量上传写入文件个数" + getBufferSize(context));
        boolean ret = false;
        Map<String, String> map = AppDataProvider.get(context).selectEventList();

        StringBuilder ids = new StringBuilder();
        List<String> appdata = new ArrayList<String>();
        // Builds a quoted, comma-separated id list such as "a","b", in step with the payload list.
        // Rows with an empty id are left out of both lists.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            ids.append("\"");
            ids.append(entry.getKey());
            ids.append("\",");

            appdata.add(entry.getValue());
        }
        ret = FileUtil.write2UploadTempFile(context, appdata, FileUtil.FILE_TYPE_APP, 2);
        // 事件写入文件成功，删除表中事件，上报数据重新设置KEY_LASTEVENT_TIME 为0
        if (ret) {
            String idList = ids.toString();
            // Drops the trailing comma, so "a","b", becomes "a","b" before the rows are deleted.
            AppDataProvider.get(context).deleteEvent(idList.substring(0, idList.length() - 1));
            // Resetting to 0 lets the next event start a new 20-second window.
            AppDataProvider.get(context).putMap(KEY_LASTEVENT_TIME, 0L);
        }
        return ret;
    }

    private synchronized void addEvent(final Context context, final BaseEvent event) {
        JSONObject jsonObject = event.toJsonObject();

        if (jsonObject == null) {
            LogUtil.e(LOG_TAG, "Event is null while adding to list, abort.");
            return;
        }

        // Only these four subtypes are stored, keyed by event id; any other event is logged and
        // dropped.
        if (event instanceof AppEvent || event instanceof CrashEvent || event instanceof SettingEvent
                || event instanceof SdkEvent) {
            AppDataProvider.get(context).inserEvent(event.getId(), jsonObject.toString());
            LogUtil.i(LOG_TAG, "TestMode批量上报数据累计次数" + getBufferSize(context));
        } else {
            LogUtil.e(LOG_TAG, "Not found known sub event type cast this event!");
        }
    }

    // 在事件线程中排队，随后立即检查并上传
    void onUploadTodayData(final Context context) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                checkZipedFile(context);
            }
        });
    }

    // 发送检查zip文件的消息
    void checkZipedFile(final Context context) {
        if (context != null) {
            // No message is sent for a null context.
            Message msg = mEventHandler.obtainMessage(30);
            msg.obj = new Object[] {
                context
            };
            msg.sendToTarget();
        }
    }

    /**
     * The policy takes effect at once. For policy 3 the thread and timer are created only on the
     * first such call, so later calls never change the interval. Switching to another policy does
     * not cancel a timer that is already running.
     */
    void setUploadPolicy(Context context, int policy, long interval) {
        this.policy = policy;

        if (policy == 3) {
            if (intervalThread == null) {
                intervalThread = new HandlerThread("EventHandler");
                intervalThread.start();
            }
            if (intervalHandler == null) {
                intervalHandler = new Handler(intervalThread.getLooper());
                IntervalRequest request = new IntervalRequest(context, policy, interval);
                intervalHandler.postDelayed(request, interval);
            }
        }

    }

    /**
     * After each run it reposts itself on the interval thread with the same delay, so message 30
     * repeats every mInterval milliseconds.
     */
    class IntervalRequest implements Runnable {
        private Context mContext;
        private long mInterval;

        IntervalRequest(Context context, int policy, long interval) {
            this.mContext = context;
            this.mInterval = interval;
        }

        @Override
        public void run() {
            LogUtil.i(LOG_TAG, "time is up,begin to upload the data,the interval is " + mInterval);
            checkZipedFile(mContext);
            intervalHandler.postDelayed(this, mInterval);
        }

    }

    /**
     * False for policies 3 and 4, which keep flushed files waiting for a later check instead of
     * posting message 20 straight away.
     */
    private boolean isUploadNow() {
        boolean flag = true;
        if (policy == 4 || policy == 3) {
            flag = false;
        }
        return flag;
    }
}
