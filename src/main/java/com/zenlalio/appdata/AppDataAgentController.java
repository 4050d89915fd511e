/*
 * Records analytics events, packs them into a header-plus-body JSON request, Base64-encodes and
 * gzips it, and uploads it either at once or in batches from files on disk. Two handler threads
 * split the work: the main-thread handler takes messages from EventHandler and posts runnables to
 * the send thread. There, PackRequest turns each unpacked directory into a file and queues
 * CheckRequest, which queues SendRequest; real-time events go through SendRequestRealTime instead.
 * Cached device fields, the upload policy and the server-set config values are shared by these
 * steps, and most entry points do nothing unless the main switch parameter is "1".
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zenlalio.appdata.common.CommonUtil;
import com.zenlalio.appdata.common.ConfigUtil;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.common.GZipUtil;
import com.zenlalio.appdata.common.HeaderBuilder;
import com.zenlalio.appdata.common.LogUtil;
import com.zenlalio.appdata.common.NetworkUtil;
import com.zenlalio.appdata.common.PreferenceUtil;
import com.zenlalio.appdata.common.SecurityUtil;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;
import com.zenlalio.appdata.object.HttpHeader;
import com.zenlalio.appdata.object.Result;
import com.zenlalio.appdata.object.SdkEvent;
import com.zenlalio.appdata.object.SettingEvent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private construction keeps callers going through AppDataAgent; the inner runnables read
 * this object's appKey, channel, policy and cached device fields from the send thread.
 */
public class AppDataAgentController {

    private final static String LOG_TAG = "AppDataAgentController";

    /**
     * Every pack, check and send runnable is posted to this one looper, so they run one at a time
     * in posting order and a sleeping send delays all later work.
     */
    private Handler mSendHandler;
    /**
     * Only routes messages from EventHandler to the send thread; it does no I/O itself.
     */
    private Handler mMainHandler;

    /**
     * Holds the activity event opened by onResume until the matching onPause closes it; at most
     * one is open at a time.
     */
    private AppEvent mActivityEvent;
    private EventHandler mEventHandler;

    private String mAppKey;
    private String mChannel;
    /**
     * Upload policy, 5 until setUploadPolicy changes it; the value 2 makes CheckRequest and
     * SendRequestRealTime send only over WiFi.
     */
    private int policy=5;

    /**
     * Counts of real-time send attempts and successes; they are only written into log lines.
     */
    public static long netCount=0;
    public static long netSucess=0;

    /**
     * Counts of batch send attempts and successes; each retry counts as a separate attempt.
     */
    public static long NetpatchCount=0;
    public static long NetpatchSucess=0;
    
    /**
     * Device fields are filled lazily by getDeviceInfo; an empty string, -1 or NaN means the value
     * has not been fetched yet.
     */
    private String udid;
    private String osVer;
    private String country;
    private String language;
    private int timezone=-1;
    private String mac;
    private String model;
    private String carrier;
    private String appVerName;
    private long useStorage=-1;
    /**
     * NaN means no location; setLocation replaces both values, and only addLocationInfo reads
     * them.
     */
    private double lat=Double.NaN;
    private double lon=Double.NaN;

    /**
     * Starts two threads, both named LOG_TAG: one dispatches messages, the other runs the packing
     * and network work.
     */
    AppDataAgentController() {
        HandlerThread sendThread = new HandlerThread(LOG_TAG);
        HandlerThread mainThread = new HandlerThread(LOG_TAG);
        sendThread.start();
        mainThread.start();
        mSendHandler = new Handler(sendThread.getLooper());
        // msg.obj must be an Object[] whose first element is a Context, or the cast throws on this
        // thread; messages 20, 30 and any unknown code all start a packing pass.
        mMainHandler = new Handler(mainThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 20:
                    case 30: {
                        // Raw event data is ready, need to pack them and
                        // make them as a HTTP request.
                        Object[] all = (Object[]) msg.obj;
                        Context c = (Context) all[0];
                        mSendHandler.post(new PackRequest(c));
                        break;
                    }

                    case 40: {
                        LogUtil.i(LOG_TAG, "mMainHandler MSG_UPLOAD_REALTIME");
                        // For real-time upload the array also carries the event JSON at index 1
                        // and the event itself at index 2.
                        Object[] all = (Object[]) msg.obj;
                        Context c = (Context) all[0];
                        String json = (String) all[1];
                        BaseEvent event = (BaseEvent)all[2];
                        mSendHandler.post(new SendRequestRealTime(c, json,event));
                        break;
                    }
                    default: {
                        Object[] all = (Object[]) msg.obj;
                        Context c = (Context) all[0];
                        mSendHandler.post(new PackRequest(c));
                        break;
                    }
                }
            }
        };
        // EventHandler gets the main handler so it can post the messages handled above.
        mEventHandler = new EventHandler(mMainHandler);
    }

    /**
     * The first non-empty appKey and channel stay in place for the life of this object, and both
     * are written to preferences on every call so getAppKey and getChannel can fall back to them.
     * Example: a first call with "" takes the key from CommonUtil.getAppKey; a later call with
     * "abc" only logs a warning.
     */
    synchronized void initSDK(Context context, String appKey, String channel) {
        SharedPreferences pref = PreferenceUtil.getSdkUserSettingParamPreferences(context);
        if (!TextUtils.isEmpty(mAppKey)) {
            // AppKey already exists, keep the current one.
            LogUtil.w(LOG_TAG, "AppKey already exists:" + appKey);
        } else {
            mAppKey = appKey;
            if (TextUtils.isEmpty(mAppKey)) {
                mAppKey = CommonUtil.getAppKey(context);
            }
        }
        PreferenceUtil.setStringPref(pref, "appKey", mAppKey);
        if (!TextUtils.isEmpty(mChannel)) {
            // Channel already exists, keep the current one.
            LogUtil.w(LOG_TAG, "Channel already exists:" + mChannel);
        } else {
            mChannel = channel;
            if (TextUtils.isEmpty(mChannel)) {
                mChannel = CommonUtil.getChannel(context);
            }
        }
        PreferenceUtil.setStringPref(pref, "channel", mChannel);
        if (!TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mChannel)) {
            LogUtil.i(LOG_TAG, "SDK init success,appKey=" + appKey + ",channel=" + channel);
        } else {
            LogUtil.e(LOG_TAG, "SDK init fail,please check appkey and channel");
        }
    }

    /**
     * Returns null while the main switch is off; otherwise it tries the cached field, then
     * CommonUtil, then the preference saved by initSDK, and caches whatever it finds.
     */
    private String getAppKey(Context context) {
        if (!isMainSwitchOn(context)) {
            return null;
        }
        if (TextUtils.isEmpty(mAppKey)) {
            mAppKey = CommonUtil.getAppKey(context);
            if (TextUtils.isEmpty(mAppKey)) {
                // fetch appkey from preference
                SharedPreferences pref = PreferenceUtil.getSdkUserSettingParamPreferences(context);
                mAppKey = PreferenceUtil.getStringPref(pref, "appKey", null);
            }
        }
        return mAppKey;
    }

    /**
     * Same lookup order as getAppKey: field, then CommonUtil, then the saved "channel" preference;
     * null while the main switch is off.
     */
    private String getChannel(Context context) {
        if (!isMainSwitchOn(context)) {
            return null;
        }
        if (TextUtils.isEmpty(mChannel)) {
            mChannel = CommonUtil.getChannel(context);
            if (TextUtils.isEmpty(mChannel)) {
                // fetch channel from preference
                SharedPreferences pref = PreferenceUtil.getSdkUserSettingParamPreferences(context);
                mChannel = PreferenceUtil.getStringPref(pref, "channel", null);
            }
        }
        return mChannel;
    }

    /**
     * The id and its source are set or cleared independently and are read back by constructHeader
     * as "uid" and "uidsource". Example: uid 0 with source "qq" removes user_id but stores
     * id_source "qq".
     */
    void setUserInfo(Context context, long uid, String source) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        SharedPreferences pref = PreferenceUtil.getAgentUserPreferences(context);
        if (uid <= 0) {
            LogUtil.i(LOG_TAG, "Clear user id.");
            PreferenceUtil.remove(pref, "user_id");
        } else {
            LogUtil.i(LOG_TAG, "Set user id:" + uid);
            PreferenceUtil.setStringPref(pref, "user_id", Long.toString(uid));
        }
        if (TextUtils.isEmpty(source)) {
            LogUtil.i(LOG_TAG, "Clear user id source.");
            PreferenceUtil.remove(pref, "id_source");
        } else {
            LogUtil.i(LOG_TAG, "Set user id source:" + source);
            PreferenceUtil.setStringPref(pref, "id_source", source);
        }
    }

    /**
     * Hands the buffered events to EventHandler right away instead of waiting for its normal
     * trigger.
     */
    void flushImmediately(Context context) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        mEventHandler.flushEventBuffer(context);
    }

    /**
     * Only the exact string "1" counts as on; a null context, a missing parameter, "0" or any
     * other value is off.
     */
    private static boolean isMainSwitchOn(Context context) {
        if (context == null) {
            return false;
        }
        String mainSwitch = ConfigUtil.getParam(context, ConfigUtil.PREF_SDK_PARAM_MAIN_SWITCH);
        if ("1".equals(mainSwitch)) {
            return true;
        } else {
            return false;
        }
    }

    void setDebugMode(boolean mode) {
        LogUtil.setDebugMode(mode);
    }

    /**
     * An activity that never reached onPause is dropped with an error log, so no event is ever
     * recorded for it.
     */
    void onResume(Context context) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        if (mActivityEvent != null) {
            LogUtil.e(LOG_TAG, "Illegal state on calling onResume(), recent activity did not call " +
                    "onPaused:" +
                    mActivityEvent.getPackageName());
            mActivityEvent = null;
        }
        // The start time is taken here; onPause sets the end time before the event goes to
        // EventHandler.
        mActivityEvent = new AppEvent(context, 2);
        mActivityEvent.setStartTime(System.currentTimeMillis());
    }

    /**
     * The open event is recorded only if its getPackageName() equals the pausing context's class
     * name; on a mismatch it is dropped. In both cases mActivityEvent is cleared, so the next
     * onResume starts fresh.
     */
    void onPause(Context context) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        if (mActivityEvent == null) {
            LogUtil.e(LOG_TAG, "Illegal state on calling onPause(), no recent activity started.");
            return;
        }
        String recent = mActivityEvent.getPackageName();
        String name = context.getClass().getName();
        if (!name.equals(recent)) {
            LogUtil.e(LOG_TAG, "Current class " + name + " does not match early one " +
                    recent);
        } else {
            mActivityEvent.setEndTime(System.currentTimeMillis());
            mEventHandler.onEvent(context, mActivityEvent);
        }
        mActivityEvent = null;
    }

    /**
     * Forwards the event to EventHandler, which decides whether it is buffered or sent in real
     * time.
     */
    void onEvent(Context context, BaseEvent event) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        mEventHandler.onEvent(context, event);
    }

    private void addLocationInfo(HeaderBuilder hb, Context context) throws Exception {
        JSONObject geoInfo = new JSONObject();
        // Both coordinates must be set for the location to be sent; negative ones lie south or
        // west. The NaN defaults mean no location was set.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            // Location info is not set.
        } else {
            // Example: setLocation(31.2, 121.5) puts {"longitude":121.5,"latitude":31.2} under
            // "location" in the header.
            geoInfo.put("longitude",this.lon);//经度
            geoInfo.put("latitude",this.lat);//纬度
            hb.put("location", geoInfo, HeaderBuilder.SEND_ALWAYS);
        }
    }
    
    /**
     * No range check is made; passing NaN for either value removes the location from headers built
     * afterwards.
     */
    void setLocation(double lat,double lon){
    	this.lat=lat;
    	this.lon=lon;
    }

    /**
     * Builds the request header from the application context, or returns null when the context is
     * null or any put throws. A null result makes PackRequest abandon the directory. Each field
     * carries a HeaderBuilder send mode, and HeaderBuilder applies it when it builds the object.
     */
    private JSONObject constructHeader(Context context) {
        if (context == null) {
            LogUtil.e(LOG_TAG, "Unexpected null context while building header.");
            return null;
        }
        context = context.getApplicationContext();
        String appKey = getAppKey(context);
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.error(LOG_TAG, "Unexpected null appkey while building header.");
            // A placeholder key lets the header still be built when no key can be found anywhere.
            appKey = "YOUR_DEFAULT_APP_KEY";
        }
        SharedPreferences uPref = PreferenceUtil.getAgentUserPreferences(context);
        HeaderBuilder hb = new HeaderBuilder(context);
        try {
        	// Must run before the puts below that read udid, osVer, mac and the other cached
        	// fields, or the first header would carry unfilled values.
        	this.getDeviceInfo(context);
        	
        	this.addLocationInfo(hb, context);
            hb.put("udid", udid, HeaderBuilder.SEND_ALWAYS);
            hb.put("appKey", appKey, HeaderBuilder.SEND_ALWAYS);
            hb.put("channel", getChannel(context), HeaderBuilder.SEND_ALWAYS);
            hb.put("uid", PreferenceUtil.getStringPref(uPref, "user_id", null),
                    HeaderBuilder.SEND_ALWAYS);
            hb.put("uidsource", PreferenceUtil.getStringPref(uPref, "id_source", null),
                    HeaderBuilder.SEND_ALWAYS);
            //send SDK version info
            hb.put("cpbVer", CommonUtil.getCPBVersion(), HeaderBuilder.SEND_ON_CHANGED);
            hb.put("sdkVerCode", AppDataAgent.getSDKVersion(), HeaderBuilder.SEND_ALWAYS);
            hb.put("appVerName", appVerName, HeaderBuilder.SEND_ALWAYS);
            hb.put("country", country, HeaderBuilder.SEND_ONCE);
            hb.put("language", language, HeaderBuilder.SEND_ONCE);
            hb.put("osVer", osVer, HeaderBuilder.SEND_ONCE);
            hb.put("timezone", timezone, HeaderBuilder.SEND_ALWAYS);
            hb.put("imei", CommonUtil.getIMEI(context), HeaderBuilder.SEND_ALWAYS);
            // This is the time the header is built, not the time the events happened.
            hb.put("time", System.currentTimeMillis(), HeaderBuilder.SEND_ALWAYS);
            hb.put("mac", mac, HeaderBuilder.SEND_ALWAYS);
            // The array needs at least two entries; a shorter one throws here and the catch
            // returns a null header. Example: {"WIFI","none"} gives "WIFI|none".
            String[] netInfo = CommonUtil.getNetworkInfo(context);
            hb.put("netType", netInfo[0] + "|" + netInfo[1], HeaderBuilder.SEND_ALWAYS);
            hb.put("carrier", carrier, HeaderBuilder.SEND_ALWAYS);
            hb.put("brand", CommonUtil.getBrand(), HeaderBuilder.SEND_ALWAYS);
            hb.put("model", model, HeaderBuilder.SEND_ALWAYS);
            //additional fields
            hb.put("useStorage", useStorage, HeaderBuilder.SEND_ALWAYS);

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while constructing header.", e);
            return null;
        }
        return hb.build();
    }

    /**
     * Reads the app, content and payment files of one unpacked directory, each holding JSON array
     * text, and puts them under "app", "content" and "pay". Empty files are skipped, so an
     * all-empty directory gives {}. Text that is not a JSON array makes this return null.
     */
    private JSONObject constructBody(File dir) {
        if (dir == null || !dir.isDirectory()) {
            LogUtil.e(LOG_TAG, "Invalid base dir while constructing body.");
            return null;
        }
        JSONObject body = new JSONObject();
        try {
            String app = FileUtil.readFromFile(dir, FileUtil.FILE_TYPE_APP);
            String content = FileUtil.readFromFile(dir, FileUtil.FILE_TYPE_CONTENT);
            String payment = FileUtil.readFromFile(dir, FileUtil.FILE_TYPE_PAYMENT);
            if (!TextUtils.isEmpty(app)) {
                body.put("app", new JSONArray(app));
            }
            if (!TextUtils.isEmpty(content)) {
                body.put("content", new JSONArray(content));
            }
            if (!TextUtils.isEmpty(payment)) {
                body.put("pay", new JSONArray(payment));
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while constructing body.", e);
            return null;
        }
        return body;
    }

    /**
     * An empty json gives an empty body rather than null. Only AppEvent, CrashEvent, SettingEvent
     * and SdkEvent are accepted, and all go under "app"; any other type, or a null event, returns
     * null.
     */
    private JSONObject constructBody(String json,BaseEvent event) {
           
        JSONObject body = new JSONObject();
        if (TextUtils.isEmpty(json)) {
            return body;
        }
        try {           
            if(event instanceof AppEvent || event instanceof CrashEvent 
            		|| event instanceof SettingEvent
                    || event instanceof SdkEvent){
                body.put("app", new JSONArray(json));
            }
            else{
                LogUtil.e(LOG_TAG,"Not found known sub event type cast this event!");
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while constructing body.", e);
            return null;
        }
        return body;
    }

    /**
     * Runs on the send thread. It turns each unpacked directory into one gzipped file in the same
     * parent, named without the temp suffix, and then queues a CheckRequest.
     */
    class PackRequest implements Runnable {
        private final String LOG_TAG = "PackRequest";
        private Context mContext;
        private File mDir;

        public PackRequest(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
		// Logged at error level even though nothing has failed.
		LogUtil.e(LOG_TAG, "in PackRequest Function ");
            //First, check whether there are many package waiting.
            int count = 0;
            // count is taken from the directory list at the start, and the loop below stops once
            // it reaches zero even if getUnpackedDir still returns a directory.
            File[] dirs = FileUtil.getUnpackedListDir(mContext);
            if (dirs != null) {
                count = dirs.length;
            }

            // mDir is reused for each directory and set to null once its packed file has been
            // written.
            while ((mDir = FileUtil.getUnpackedDir(mContext)) != null) {
                if (count <= 0) { // No more packages of waiting
                    break;
                }
                JSONObject writeObj = new JSONObject();
                // Construct a header.
                JSONObject header = constructHeader(mContext);
                // Construct the body.
                JSONObject body = constructBody(mDir);
                // If any one of the header or body is null, abandon this
                // directory.
                if (header == null || body == null) {
                    LogUtil.e(LOG_TAG, "An error occured while packaging, null header or budy.");
                    FileUtil.delete(mDir, 2);
                    // The abandoned directory still counts toward the bound set at the start of
                    // the run.
                    count--;
                    continue;
                }
                // Put the header part and body part together and encode them.
                try {
                    writeObj.put("header", header);
                    writeObj.put("body", body);
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, "An error occured while combining header and body.", e);
                    FileUtil.delete(mDir, 2);
                    continue;
                }
                // Store it in a file named same as the directory, and
                // need to remove the suffix ".tmp".
                File parent = mDir.getParentFile();
                // Assumes the directory name ends with TEMP_FILE_SUFFIX. Example: with ".tmp" as
                // the suffix, "batch7.tmp" becomes "batch7".
                String child = mDir.getName().substring(0,
                        mDir.getName().length() - FileUtil.TEMP_FILE_SUFFIX.length());
                // A name that is only the suffix leaves child empty; the directory is left where
                // it is and the loop moves on.
                if (parent == null || TextUtils.isEmpty(child)) {
                    LogUtil.e(LOG_TAG, "Illegal state while generating destination file when " +
                            "packing.");
                    count--;
                    continue;
                }
                File dest = new File(parent, child);
                // Encode these data first.
                String content = SecurityUtil.encodeBase64(writeObj.toString());
                LogUtil.i(LOG_TAG, "Data size:" + content.length());
                // GZip data
                byte[] gzipData = GZipUtil.gzip(content);
                LogUtil.i(LOG_TAG, "Data size (compressed):" + gzipData.length);
                boolean success = false;
                // With the post-decrement test the write is tried up to three times: retry goes
                // 2→1→0, and the check 0 > 0 ends the loop. If all three fail, the directory stays
                // for a later pass.
                int retry = 2;
                do {
                    success = FileUtil.write2File(gzipData, dest);
                    if (success) {
                        FileUtil.delete(mDir, 2);
                        mDir = null;
                    }
                } while (!success && retry-- > 0);
                count--;
            }
            // Finish packing. Send out messages for real send operations.
            mSendHandler.post(new CheckRequest(mContext));
        }
    }

    /**
     * Get a pending file from designated directory and then check pre-condition
     * for sending it:
     * <p>
     * 1)Network is connected 2)Current moment is fine for sending.
     */
    class CheckRequest implements Runnable {

        private final String LOG_TAG = "CheckRequest";

        private Context mContext;

        public CheckRequest(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            // Each failed check just returns and leaves the file on disk. It is tried again when a
            // later PackRequest or a successful SendRequest posts another CheckRequest.
            File file;
            file = FileUtil.getPendingFile(mContext);
            if (file == null) {
                LogUtil.i(LOG_TAG, "No more pending send files, abort.");
                return;
            }
            if (!CommonUtil.isNetworkConnected(mContext)) {
                LogUtil.i(LOG_TAG, "No WiFi or mobile network connected, abort.");
                return;
            }
            // The interval is in minutes. Example: interval 5 with the last send 3 minutes ago
            // gives 180000 < 300000, so nothing is sent yet.
            int interval = ConfigUtil.getRequestInterval(mContext);
            LogUtil.i(LOG_TAG, "real time overloading for coolpad interval =" + interval);
            if (System.currentTimeMillis() - ConfigUtil.getLastSendTime(mContext) < interval * 60 *
                    1000) {
                LogUtil.i(LOG_TAG, "Not reach the duration while server is overloading, abort.");
                return;
            }
            // Check network connection state.
            int type = CommonUtil.getNetworkType(mContext);
            if (type == ConnectivityManager.TYPE_WIFI ||
                    type == ConnectivityManager.TYPE_MOBILE) {
                int maxPeriod = ConfigUtil.getMaxSilentPeriod(mContext);
                LogUtil.i(LOG_TAG, "real time overloading for coolpad MaxSilentPeriod =" +
                        maxPeriod +
                        " Minute");
                // On mobile with a network class below 2, the server-set maxPeriod in minutes must
                // also have passed since the last send. Example: maxPeriod 30 with the last send
                // 10 minutes ago means wait.
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    // If is 2G network type, need to check the max interval.
                    if (CommonUtil.getNetworkClass(mContext) < 2 &&
                    		System.currentTimeMillis() - ConfigUtil.getLastSendTime(mContext) < 
                    					maxPeriod*60*1000) {
                        LogUtil.i(LOG_TAG, "Not reach max duration while using 2G connection.");
                        return;
                    }
                }
            } else if (type == -1) {
                // No network
                LogUtil.w(LOG_TAG, "No network connection, missing permission " +
                        "ACCESS_NETWORK_STATE ?");
                return;
            } else {
                // Currently unsupported network type.
                LogUtil.e(LOG_TAG, "Unsupported network type:" + type);
                return;
            }
            // Policy 2 only sends over WiFi.
            if(AppDataAgentController.this.policy == 2){
            	if(CommonUtil.getNetworkType(mContext) != ConnectivityManager.TYPE_WIFI){
        			return;
        		}
            }
            // Posted to the same thread, so the send runs after anything already queued there.
            mSendHandler.post(new SendRequest(mContext, file));
        }
    }

    /**
     * Read message from designated file and send it.
     */
    class SendRequest implements Runnable {

        private final String LOG_TAG = "SendRequest";

        private Context mContext;
        private File mFile;

        SendRequest(Context context, File file) {
            mContext = context.getApplicationContext();
            mFile = file;
        }

        @Override
        public void run() {
            // Reads a file PackRequest already gzipped and Base64-encoded and sends it up to three
            // times, sleeping 3 seconds after each failure on the send thread. On success the file
            // is deleted and the next CheckRequest is scheduled after the server's interval in
            // minutes, so pending files drain one per interval. If every attempt fails, the file
            // stays and no new check is queued from here.
            if (!isMainSwitchOn(mContext)) {
                return;
            }
            byte[] msg = FileUtil.readFromFile(mFile);
            if (msg == null) {
                LogUtil.e(LOG_TAG, "Can not read content from file " + mFile);
                return;
            }
            String url = ConfigUtil.getParam(mContext, ConfigUtil.PREF_SDK_PARAM_BIZ_URL);
            String bizCode = ConfigUtil.getParam(mContext, ConfigUtil.PREF_SDK_PARAM_BIZ_CODE);          
            HttpHeader header = new HttpHeader();
            header.setDeviceType(CommonUtil.getDeviceType(mContext));
            header.setSysVersion(CommonUtil.getOSType() + CommonUtil.getOSVersion());
            header.setClientVerion(CommonUtil.getAppVersionName(mContext));
            header.setContentType("gzip");          
            int retry = 2;
            // This check comes after the header is built but before any attempt, so with no
            // connection the file is kept and nothing is counted.
            if (!CommonUtil.isNetworkConnected(mContext)) {
                LogUtil.i(LOG_TAG, "No WiFi or mobile network connected, abort.");
                return;
            }
            do {
                Result result = NetworkUtil.sendMessage(header, msg, url, bizCode);
                // Counted per attempt, so one file that fails three times adds 3.
                NetpatchCount++;
                if (result != null && result.getResponseCode() == 200
                		&&result.getReturnCode() == NetworkUtil.RETURN_CODE_SUCCESS) {
                	NetpatchSucess++;
                    handleResult(mContext, result);
                    FileUtil.delete(mFile, 2);
                    //send next request after request interval.
                    mSendHandler.postDelayed(new CheckRequest(mContext), result
                            .getRequestInterval() * 60 * 1000);
                    break;
                } else {
                	if(result != null){
                		LogUtil.e(LOG_TAG, "ResponseCode=" + result.getResponseCode() + 
                				",ReturnCode=" + result.getReturnCode());
                	}
                	if(result != null){
                		LogUtil.i(LOG_TAG, "Unexpected HTTP status while sending message, status:"+result.getResponseCode());
                	}else {
                		LogUtil.i(LOG_TAG,"Unexpected HTTP status while sending message, result is null");
                	}
                	//手动添加休眠等待
                	try {
						// The sleep also runs after the last failed attempt, so a fully failed
						// send holds the thread about 9 seconds.
						Thread.sleep(3000);
					} catch (Exception e) {
						LogUtil.i(LOG_TAG,"send data to netkork faile :"+e.toString());
					}
                }                
            } while (retry-- > 0);
            LogUtil.i(LOG_TAG,"TestMode批量上报总数NetpatchCount:"+NetpatchCount

                 +";NetpatchSucess="+NetpatchSucess);
        }
    }

    /**
     * Build a message from the given event json and send it right away.
     */
    class SendRequestRealTime implements Runnable {

        private final String LOG_TAG = "SendRequestRealTime";

        private Context mContext;
        private String mJson;
        private BaseEvent mEvent;
        SendRequestRealTime(Context context, String json,BaseEvent event) {
            mContext = context.getApplicationContext();
            mJson = json;
            mEvent = event;
        }

        @Override
        public void run() {
            // Makes one send attempt for a single event and, on failure, hands the event to
            // EventHandler.onEventOffLine so it is kept. Under policy 2 without WiFi the event
            // goes there at once and nothing is sent.
            if (!isMainSwitchOn(mContext)) {
                return;
            }
            if(AppDataAgentController.this.policy == 2){
            	if(CommonUtil.getNetworkType(mContext) != ConnectivityManager.TYPE_WIFI){
        			//调用离线实时方法。。进行增加包头
            		if(mEvent != null){
            			mEventHandler.onEventOffLine(mContext, mEvent);
            		}
        			return;
        		}
            }
            
            
            JSONObject writeObj = new JSONObject();
            // Construct a header.
            JSONObject header = constructHeader(mContext);
            // Construct the body.
            JSONObject body = constructBody(mJson,mEvent);
            
            // Put the header part and body part together and encode them.
            try {
                writeObj.put("header", header);
                writeObj.put("body", body);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, "An error occured while combining header and body.", e);
                return;
            }
            
            String content = SecurityUtil.encodeBase64(writeObj.toString());
            // GZip data
            byte[] gzipData = GZipUtil.gzip(content);
            String url = ConfigUtil.getParam(mContext, ConfigUtil.PREF_SDK_PARAM_BIZ_URL);
            String bizCode = ConfigUtil.getParam(mContext, ConfigUtil.PREF_SDK_PARAM_BIZ_CODE);
            HttpHeader httpHeader = new HttpHeader();
            httpHeader.setDeviceType(CommonUtil.getDeviceType(mContext));
            httpHeader.setSysVersion(CommonUtil.getOSType() + CommonUtil.getOSVersion());
            httpHeader.setClientVerion(CommonUtil.getAppVersionName(mContext));
            httpHeader.setContentType("gzip");
            //real time sending take failed only try one time.
            int retry = 0;
            
            do {
                Result result = NetworkUtil.sendMessage(httpHeader, gzipData, url, bizCode);
                netCount++;
                LogUtil.i(LOG_TAG,"TestMode实时上报总数netCount:"+netCount);
                if (result != null && result.getResponseCode() == 200
                		&&result.getReturnCode() == NetworkUtil.RETURN_CODE_SUCCESS) {
                	netSucess++;
                	LogUtil.i(LOG_TAG,"TestMode实时上报成功次数netSucess:"+netSucess);
                    handleResult(mContext, result);
                    // Clearing mEvent is how the code after the loop knows the send succeeded and
                    // skips the offline fallback.
                    mJson=null;
                    mEvent=null;
                    break;
                } else {
                	if(result != null){
                		LogUtil.e(LOG_TAG, "ResponseCode:" + result.getResponseCode() + 
                				",ReturnCode:" + result.getReturnCode());
                	}
                	if(result != null){
                		LogUtil.i(LOG_TAG, "Unexpected HTTP status while sending message, status:"+result.getResponseCode());
                	}else {
                		LogUtil.e(LOG_TAG,"Unexpected HTTP status while sending message, result is null");
                	}
                	                
                }                
            } while (retry-- > 0);            
            //实时上报失败调用离线实时方法
            if(mEvent != null){
            	mEventHandler.onEventOffLine(mContext, mEvent);
            }
        }

    }

    /**
     * Called only after a send whose return code equals RETURN_CODE_SUCCESS. A nonzero code stores
     * the server's request interval, plus package size and silent period unless they are -1. The
     * last send time is updated for every code, and CheckRequest measures its waits from it.
     */
    private void handleResult(Context context, Result result) {
        int code = result.getReturnCode();
        if (code != 0) {
            if (code == NetworkUtil.RETURN_CODE_SUCCESS) {
                LogUtil.i(LOG_TAG, "Send message successfully. Message:" + result.getMessage());
            } else if (code == NetworkUtil.RETURN_CODE_SERVER_ERROR) {
                // Server is busy.
                LogUtil.w(LOG_TAG, "Server overload. Message:" + result.getMessage());
            } else if (code == -1) {
                LogUtil.e(LOG_TAG, "Invalid AppKey. Message:" + result.getMessage());
            } else if (code == NetworkUtil.RETURN_CODE_ILLEGAL_PARAM) {
                LogUtil.e(LOG_TAG, "Illegal parameter. Message:" + result.getMessage());
            } else if (code == 188 || code == 189) {
                // Nothing to log for these codes.
            } else {
                LogUtil.e(LOG_TAG, "Server returned an error, code:" + code + ", message:" + result
                        .getMessage());

            }
            if (result.getMaxPackageSize() != -1) {
                ConfigUtil.setMaxPackageSize(context, result.getMaxPackageSize());
            }
            if (result.getMaxSilentPeriod() != -1) {
                ConfigUtil.setMaxSilentPeriod(context, result.getMaxSilentPeriod());
            }
            // Stored without a -1 check, unlike the two values above.
            ConfigUtil.setRequestInterval(context, result.getRequestInterval());
        }
        ConfigUtil.setLastSendTime(context);
    }


    void onUploadTodayData(Context context) {
        if (!isMainSwitchOn(context)) {
            return;
        }
        LogUtil.i(LOG_TAG,"onUploadTodayData 2 ");
        // Delegates to EventHandler once the main switch is confirmed on.
        mEventHandler.onUploadTodayData(context);
    }

    /**
     * @param policy the way to upload
     * @param intervalPeriod the upload interval used with policy 3, in milliseconds,
     * between one minute and one day.
     */
    void setUploadPolicy(Context context, int policy, long intervalPeriod) {
        // An invalid policy throws here, before anything is kept or passed to EventHandler.
        if (!AppDataAgent.isPolicyParamValid(policy)) {
            throw new IllegalArgumentException("policy type is illegal");
        }
        LogUtil.i(LOG_TAG,"your setting upload mode is "+policy+",and upload interval is"+intervalPeriod);
        // Only policy 3 has its interval range-checked. Example: 30000 ms throws, 3600000 ms
        // passes; other policies pass intervalPeriod to EventHandler unchecked.
        if (policy == 3 
        		&& (intervalPeriod < 60000L  
        				|| intervalPeriod > 86400000L)) {
            throw new IllegalArgumentException("interval should be set between one minutes and one" +
                    " day");
        }
        //保存上报策略
    	this.policy=policy;
        mEventHandler.setUploadPolicy(context, policy, intervalPeriod);
    }
    
    /**
     * Each field is fetched once and then reused. A later call refetches only the fields still
     * empty or at their sentinel, for example a timezone that came back as -1. constructHeader
     * calls this on the send thread before each header.
     */
    void getDeviceInfo(Context context){
    	if(TextUtils.isEmpty(this.udid)){
    		this.udid=CommonUtil.getCuid(context);
    	}
    	if(TextUtils.isEmpty(this.osVer)){
    		this.osVer=CommonUtil.getOSVersion();
    	}
    	if(TextUtils.isEmpty(this.country)){
    		this.country=CommonUtil.getCountry(context);
    	}
    	if(TextUtils.isEmpty(this.language)){
    		this.language=CommonUtil.getLanguage(context);
    	}
    	if(this.timezone==-1){
    		this.timezone=CommonUtil.getTimezone(context);
    	}
    	if(TextUtils.isEmpty(this.mac)){
    		this.mac=CommonUtil.getMacAdress(context);
    	}
    	if(TextUtils.isEmpty(this.model)){
    		this.model=CommonUtil.getModel();
    	}
    	if(TextUtils.isEmpty(this.carrier)){
    		this.carrier=CommonUtil.getSimOperatorName(context);
    	}
    	if(TextUtils.isEmpty(this.appVerName)){
    		this.appVerName=CommonUtil.getAppVersionName(context);
    	}
    	if(this.useStorage==-1){
    		this.useStorage=CommonUtil.getUseStorage();
    	}
    }
}
