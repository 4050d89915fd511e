/*
 * Static entry point of the library: every public call goes to one lazily created
 * AppDataAgentController, shared by all callers through static fields. initSDK also installs one
 * process-wide uncaught-exception hook and replays crashes saved by earlier runs. The hook writes
 * the crash on a separate ExceptionHandler thread and waits for it, so the record is on disk
 * before the listener and the previous handler run. A later initSDK reads that cache, turns each
 * record into a CrashEvent through onEvent, and deletes the file. The tests reset these statics by
 * reflection between runs.
 */
package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.listener.CrashHandlerListener;
import com.zenlalio.appdata.object.BaseEvent;
import com.zenlalio.appdata.object.CrashEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's public calls. Each one is handed on to the one AppDataAgentController.
 */
public class AppDataAgent {

    /**
     * Returned by getSDKVersion; the tests expect the same number in the upload header as
     * sdkVerCode.
     */
    private static final int SDK_VERSION_CODE = 1;

    private static AppDataAgentController sController;
    private static CrashHandlerListener sCrashHandlerListener;
    /**
     * Guards installCrashHandler so repeated initSDK calls install one hook only; otherwise each
     * call would wrap the hook before it and one crash would be written several times.
     */
    private static boolean sCrashHandlerInstalled;

    /**
     * Synchronized so two threads making their first call at once still share a single controller.
     */
    private static synchronized AppDataAgentController getController() {
        if (sController == null) {
            sController = new AppDataAgentController();
        }
        return sController;
    }

    /**
     * Also sends each crash saved by an earlier run as a CrashEvent, then removes them.
     */
    public static void initSDK(Context context, String appKey, String channel) {
        getController().initSDK(context, appKey, channel);
        // The application context is handed over so the hook holds no reference to an activity
        // passed to initSDK.
        installCrashHandler(context.getApplicationContext());
        // Null when there is no cache. A record without a "context" string gives an empty trace,
        // which CrashEvent.isValid rejects.
        JSONArray crashes = ExceptionHandler.getCrashLog(context);
        if (crashes != null) {
            for (int i = 0; i < crashes.length(); i++) {
                JSONObject crash = crashes.optJSONObject(i);
                if (crash != null) {
                    onEvent(context, new CrashEvent(context, crash.optLong("time"),
                            crash.optString("context"), crash.optLong("version")));
                }
            }
            // Deleted only after every record has been handed to onEvent, so each saved crash is
            // replayed once; entries that were not JSON objects go with the file.
            context.deleteFile(ExceptionHandler.CRASH_FILE);
        }
    }

    /**
     * An uncaught exception is saved to the crash cache before the listener is told and the
     * handler that was there before gets it.
     */
    private static synchronized void installCrashHandler(final Context context) {
        if (sCrashHandlerInstalled) {
            return;
        }
        sCrashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Join waits for the write to finish, because the previous handler may end the
                // process right after.
                ExceptionHandler handler = new ExceptionHandler(context, throwable);
                handler.start();
                try {
                    handler.join();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the listener and previous handler still
                    // run.
                    Thread.currentThread().interrupt();
                }
                if (sCrashHandlerListener != null) {
                    sCrashHandlerListener.onAppCrash(context);
                }
                // Null when no default handler existed before this one; then nothing runs after
                // the listener.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void setCrashHandlerListener(CrashHandlerListener listener) {
        sCrashHandlerListener = listener;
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

    /**
     * Accepts 0 to 5 inclusive, so 6 or -1 gives false.
     */
    public static boolean isPolicyParamValid(int policy) {
        return policy >= 0 && policy <= 5;
    }
}
