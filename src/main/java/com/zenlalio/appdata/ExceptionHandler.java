package com.zenlalio.appdata;

import android.content.Context;

import com.zenlalio.appdata.common.CommonUtil;
import com.zenlalio.appdata.common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on its own thread to write one throwable's stack trace into the crash cache file.
 */
public class ExceptionHandler extends Thread {
    /** The crash cache, a JSON array of records in the files directory. */
    static final String CRASH_FILE = "com_appdata_crash.cache";

    Context mContext = null;
    Throwable mThrowable = null;

    public ExceptionHandler(Context context, Throwable throwable) {
        this.mContext = context;
        this.mThrowable = throwable;
    }

    @Override
    public void run() {
        super.run();
        saveCrashInfoToFile(mContext, convertToString(mThrowable));
    }

    /**
     * Returns null for a null throwable.
     */
    private String convertToString(Throwable t) {
        String str = null;
        if (t != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                pw.close();
                str = sw.toString();
                sw.close();
            } catch (IOException e) {}
        }
        return str;
    }

    /**
     * Appends a record of time, trace and app version to the JSON array in the crash file, then
     * rewrites the whole file. A trace over 8192 characters is dropped. So is a record that would
     * push the serialized array past 8192 characters, which keeps the file within that size.
     * Synchronized so that two crashing threads do not both read the old array and lose a record.
     */
    public static synchronized void saveCrashInfoToFile(Context context, String crash) {
        if (context == null) {
            LogUtil.e("AppDataSDK", "unexpected null context when save crash info.");
            return;
        }
        if (crash.length() > 8192) {
            LogUtil.i("AppDataSDK", "error log is too long.");
            return;
        }
        LogUtil.i("AppDataSDK", "saveCrashInfoToFile.");
        FileOutputStream fos = null;
        try {
              JSONObject crashInfo = new JSONObject();
              crashInfo.put("time", CommonUtil.getUnixTimestamp());
              crashInfo.put("context", crash);
              crashInfo.put("version", CommonUtil.getAppVersionCode(context));

              JSONArray crashLog = getCrashLog(context);

              if (crashLog == null) {
                  crashLog = new JSONArray();
              }
              LogUtil.i("AppDataSDK", "error crashLog:" + crashLog.toString());

             crashLog.put(crashInfo);
             LogUtil.i("AppDataSDK", "cache error log file :" + crashLog.toString().length());
             if (crashLog.toString().length() > 8192) {
                 LogUtil.i("AppDataSDK", "cache error log file is full.");
                 return;
             }

             // openFileOutput only accepts a plain file name inside the files directory
             fos = context.openFileOutput(CRASH_FILE, Context.MODE_PRIVATE);
             fos.write(crashLog.toString().getBytes());
             fos.flush();
        } catch (Exception e) {
            LogUtil.e("AppDataSDK", "Exception occurred when write crash file.", e);
        } finally {
            CommonUtil.close(fos);
        }
    }

    /**
     * Returns null when the file is missing or empty, or when reading or parsing fails.
     * saveCrashInfoToFile then starts a new array.
     */
    public static JSONArray getCrashLog(Context context) {
        JSONArray crashLog = null;
        File crashFile = new File(context.getFilesDir(), CRASH_FILE);
        if (!crashFile.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = context.openFileInput(CRASH_FILE);
            // The bytes are decoded once, whole, so a character split across two reads stays intact.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = fis.read(buff)) != -1) {
                bytes.write(buff, 0, len);
            }
            if (bytes.size() != 0) {
                crashLog = new JSONArray(bytes.toString());
            }
        } catch (Exception e) {
            LogUtil.w("AppDataSDK", "Exception occurred when read crash file.", e);
        } finally {
            CommonUtil.close(fis);
        }
        return crashLog;
    }

}
