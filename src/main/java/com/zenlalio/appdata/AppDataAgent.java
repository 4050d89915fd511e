package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.object.BaseEvent;

/**
 * The library's public calls. Each one is handed on to the one AppDataAgentController.
 */
public class AppDataAgent {

    private static final int SDK_VERSION_CODE = 1;

    private static AppDataAgentController sController;

    private static synchronized AppDataAgentController getController() {
        if (sController == null) {
            sController = new AppDataAgentController();
        }
        return sController;
    }

    public static void initSDK(Context context, String appKey, String channel) {
        getController().initSDK(context, appKey, channel);
    }

    public static void setDebugMode(boolean mode) {
        getController().setDebugMode(mode);
    }

    public static void onResume(Context context) {
        getController().onResume(context);
    }

    public static void onPause(Context context) {
        getController().onPause(context);
    }

    public static void onEvent(Context context, BaseEvent event) {
        getController().onEvent(context, event);
    }

    public static void setUserInfo(Context context, long uid, String source) {
        getController().setUserInfo(context, uid, source);
    }

    public static void setLocation(double lat, double lon) {
        getController().setLocation(lat, lon);
    }

    public static void flushImmediately(Context context) {
        getController().flushImmediately(context);
    }

    public static void onUploadTodayData(Context context) {
        getController().onUploadTodayData(context);
    }

    /**
     * @param policy 0 to 5, see isPolicyParamValid
     * @param intervalPeriod in milliseconds, used with policy 3
     */
    public static void setUploadPolicy(Context context, int policy, long intervalPeriod) {
        getController().setUploadPolicy(context, policy, intervalPeriod);
    }

    public static int getSDKVersion() {
        return SDK_VERSION_CODE;
    }

    public static boolean isPolicyParamValid(int policy) {
        return policy >= 0 && policy <= 5;
    }
}
