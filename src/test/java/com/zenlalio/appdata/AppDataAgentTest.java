/*
 * Drives the public calls as a host app would, with no network set, and checks the results in
 * preferences, the event store and the packed upload files. Storing and packing happen on the
 * controller's threads, so most checks poll with await instead of asserting at once.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.zenlalio.appdata.common.AppDataProvider;
import com.zenlalio.appdata.common.CommonUtil;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.common.PackageInfo;
import com.zenlalio.appdata.common.PreferenceUtil;
import com.zenlalio.appdata.object.SettingEvent;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The public calls, made as a host app makes them, with no network up. */
public class AppDataAgentTest extends AgentTestBase {

    /**
     * Reads from the same preferences that AutoIncrementkCode uses.
     */
    private String storedSetting(String key) {
        return PreferenceUtil.getStringPref(
                PreferenceUtil.getSdkUserSettingParamPreferences(app), key, null);
    }

    @Test
    public void initSDKKeepsFirstKeyAndFallsBackToMetaData() throws Exception {
        AppDataAgent.initSDK(app, "key1", "channel1");
        // The second call must not replace the key and channel stored by the first.
        AppDataAgent.initSDK(app, "key2", "channel2");
        assertEquals("key1", storedSetting("appKey"));
        assertEquals("channel1", storedSetting("channel"));

        // A fresh controller so initSDK runs its setup again; an empty key and a null channel then
        // fall back to the manifest meta-data.
        setStatic(AppDataAgent.class, "sController", null);
        Bundle meta = new Bundle();
        meta.putString(CommonUtil.META_APP_KEY, "metaKey");
        meta.putInt(CommonUtil.META_CHANNEL, 7);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        AppDataAgent.initSDK(app, "", null);
        assertEquals("metaKey", storedSetting("appKey"));
        // The meta-data channel was an int, and it is stored as the text "7".
        assertEquals("7", storedSetting("channel"));
    }

    @Test
    public void setDebugModeSwitchesLogOutput() {
        AppDataAgent.setDebugMode(true);
        AppDataAgent.setUserInfo(app, 5, "src");
        // With debug on, setUserInfo logs under the "AppDataSDK" tag; after switching it off, the
        // same call must log nothing there.
        assertFalse(ShadowLog.getLogsForTag("AppDataSDK").isEmpty());
        ShadowLog.clear();
        AppDataAgent.setDebugMode(false);
        AppDataAgent.setUserInfo(app, 6, "src");
        assertTrue(ShadowLog.getLogsForTag("AppDataSDK").isEmpty());
    }

    @Test
    public void matchedVisitIsStoredAndForeignPauseDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppDataAgent.onResume(activity);
        // The application context has another class name than the activity, so this pause matches
        // nothing and stores no visit.
        AppDataAgent.onPause(app);
        AppDataAgent.onResume(activity);
        AppDataAgent.onPause(activity);
        // Storing runs on the controller's threads, so the test polls until the count is reached.
        await("the visit", () -> bufferedEvents() == 1);
        Map<String, String> events = AppDataProvider.get(app).selectEventList();
        assertEquals(1, events.size());
        JSONObject visit = new JSONObject(events.values().iterator().next());
        // A single matched resume and pause gives one event of type "02" for that activity's
        // class.
        assertEquals("02", visit.getString("type"));
        assertEquals(Activity.class.getName(), visit.getString("page"));
        assertTrue(visit.getLong("et") >= visit.getLong("st"));
    }

    @Test
    public void onEventStoresValidEventAndDropsInvalidOne() throws Exception {
        // A null third argument makes the event invalid; an empty string, as in the next event,
        // still counts as valid.
        AppDataAgent.onEvent(app, new SettingEvent(app, 1, "volume", null, "3"));
        SettingEvent valid = new SettingEvent(app, 2, "volume", "", "3");
        AppDataAgent.onEvent(app, valid);
        await("the valid event", () -> bufferedEvents() == 1);
        assertTrue(AppDataProvider.get(app).selectEventList().containsKey(valid.getId()));
    }

    private JSONObject flushAndReadHeader() throws Exception {
        // Where packed files land, under the app's files directory.
        File upload = new File(app.getFilesDir(), "appdata_" + app.getPackageName() + "/upload");
        File[] before = upload.listFiles();
        int known = before == null ? 0 : before.length;
        AppDataAgent.onEvent(app, new SettingEvent(app, 1, "volume", "1", "2"));
        await("the event", () -> bufferedEvents() == 1);
        AppDataAgent.flushImmediately(app);
        // Done once one more file exists and no unpacked directory remains.
        await("the packed file", () -> upload.listFiles().length == known + 1
                && FileUtil.getUnpackedDir(app) == null);
        File newest = null;
        for (File file : upload.listFiles()) {
            // The greatest file name is taken as the newest.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return unpack(newest).getJSONObject("header");
    }

    @Test
    public void userInfoAndLocationGoInTheHeader() throws Exception {
        AppDataAgent.initSDK(app, "key", "channel");
        AppDataAgent.setUserInfo(app, 42, "weibo");
        AppDataAgent.setLocation(30.5, 114.25);
        JSONObject header = flushAndReadHeader();
        // The uid is written as text in the header.
        assertEquals("42", header.getString("uid"));
        assertEquals("weibo", header.getString("uidsource"));
        assertEquals(30.5, header.getJSONObject("location").getDouble("latitude"), 0);
        assertEquals(114.25, header.getJSONObject("location").getDouble("longitude"), 0);
        assertEquals(AppDataAgent.getSDKVersion(), header.getInt("sdkVerCode"));

        // A uid of 0 and an empty source must drop both keys from the next header, while the new
        // location replaces the old one.
        AppDataAgent.setUserInfo(app, 0, "");
        AppDataAgent.setLocation(-33.5, -70.75);
        header = flushAndReadHeader();
        assertFalse(header.has("uid"));
        assertFalse(header.has("uidsource"));
        assertEquals(-33.5, header.getJSONObject("location").getDouble("latitude"), 0);
        assertEquals(-70.75, header.getJSONObject("location").getDouble("longitude"), 0);
    }

    @Test
    public void setUploadPolicyRejectsUnknownPolicyAndShortInterval() {
        try {
            AppDataAgent.setUploadPolicy(app, 6, 0);
            fail("policy 6 accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // 59999 ms is rejected and 60000 is accepted, so one minute is the shortest interval
            // for policy 3.
            AppDataAgent.setUploadPolicy(app, 3, 59999);
            fail("interval under a minute accepted");
        } catch (IllegalArgumentException expected) {
        }
        AppDataAgent.setUploadPolicy(app, 3, 60000);
    }

    @Test
    public void mainSwitchOffStoresNothing() {
        // With the main switch at "0", none of the calls below may store an event, pack a file or
        // save the user id.
        setParam("param_main_switch", "0");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppDataAgent.onResume(activity);
        AppDataAgent.onPause(activity);
        AppDataAgent.onEvent(app, new SettingEvent(app, 1, "volume", "1", "2"));
        AppDataAgent.setUserInfo(app, 42, "weibo");
        AppDataAgent.flushImmediately(app);
        // Checked at once, without polling, since nothing should be queued at all.
        assertEquals(0, bufferedEvents());
        assertNull(FileUtil.getUnpackedDir(app));
        assertNull(PreferenceUtil.getStringPref(
                PreferenceUtil.getAgentUserPreferences(app), "user_id", null));
    }

    @Test
    public void isNewMainAppNeedsANewerStoreVersion() {
        android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.zenlalio.android.coolmart";
        // 4640033 must not count as new, while the next version code, 4640034, must.
        store.versionCode = 4640033;
        shadowOf(app.getPackageManager()).installPackage(store);
        assertFalse(PackageInfo.isNewMainApp(app));
        store.versionCode = 4640034;
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(PackageInfo.isNewMainApp(app));
    }
}
