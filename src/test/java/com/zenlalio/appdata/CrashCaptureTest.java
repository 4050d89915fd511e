/*
 * Checks the whole crash path in one pass: a handler installed before initSDK shows that the
 * agent's handler passes the crash on, the saved log is read back at once, and a second initSDK
 * with Wi-Fi, a running server and policy 0 is expected to upload the crash and clear the log.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** An uncaught exception is saved, told and sent with the next initSDK. */
public class CrashCaptureTest extends AgentTestBase {

    @Test
    public void crashIsSavedToldAndSentOnNextInit() throws Exception {
        List<Throwable> before = new ArrayList<>();
        // Set before initSDK so the handler that initSDK installs has an earlier one to chain to;
        // the assertSame below checks that the same Throwable reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> before.add(throwable));
        AppDataAgent.initSDK(app, "key", "channel");
        List<Context> told = new ArrayList<>();
        AppDataAgent.setCrashHandlerListener(told::add);

        RuntimeException crash = new RuntimeException("boom in the host");
        // Invokes the current default handler directly on the test thread, so the listener, the
        // chained handler and the saved log can be asserted right away without waiting.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, told.size());
        assertSame(crash, before.get(0));
        JSONArray saved = ExceptionHandler.getCrashLog(app);
        assertEquals(1, saved.length());
        assertTrue(saved.getJSONObject(0).getString("context").contains("boom in the host"));

        // Network, server and policy 0 are all in place before the second initSDK, since that call
        // is what sends the saved crash.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        startServer();
        AppDataAgent.setUploadPolicy(app, 0, 0);
        AppDataAgent.initSDK(app, "key", "channel");
        await("the crash event", () -> server.received().size() == 1);
        JSONObject event = received(0).getJSONObject("body").getJSONArray("app").getJSONObject(0);
        assertEquals("03", event.getString("type"));
        assertTrue(event.getString("crash").contains("boom in the host"));
        // Once sent, the log reads back as null rather than as an empty array.
        assertNull(ExceptionHandler.getCrashLog(app));
    }
}
