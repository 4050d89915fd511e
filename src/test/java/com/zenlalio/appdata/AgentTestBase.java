/*
 * Base for the Robolectric tests. Before each test it clears the agent's and the provider's
 * statics and the default exception handler, so initSDK builds a fresh controller and hook. After
 * each test it stops the controller's two looper threads, then the server, then closes the
 * provider. Helpers set the active network, point the upload URL at a local CollectionServer, poll
 * for asynchronous results and decode packed files.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenlalio.appdata.common.AppDataProvider;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.common.PreferenceUtil;
import com.zenlalio.appdata.common.SecurityUtil;

import collector.CollectionServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Gives each test a fresh agent (statics reset), and helpers to set the network, start the
 * stand-in collection server and read what the library stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

    protected Application app;
    protected CollectionServer server;

    @Before
    public void resetAgent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this reset the next test would reuse the previous controller and skip installing
        // the crash hook.
        setStatic(AppDataAgent.class, "sController", null);
        setStatic(AppDataAgent.class, "sCrashHandlerListener", null);
        setStatic(AppDataAgent.class, "sCrashHandlerInstalled", false);
        setStatic(AppDataProvider.class, "provider", null);
        // Cleared so the new hook chains to no earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void stopAgent() throws Exception {
        Object controller = getStatic(AppDataAgent.class, "sController");
        if (controller != null) {
            // The controller's two Handler fields each run on their own looper thread, which is
            // reached through the looper.
            for (String name : new String[] {"mSendHandler", "mMainHandler"}) {
                Field field = AppDataAgentController.class.getDeclaredField(name);
                field.setAccessible(true);
                Looper looper = ((Handler) field.get(controller)).getLooper();
                looper.quit();
                // Work in flight ends before the next test resets the singletons.
                looper.getThread().join();
            }
        }
        if (server != null) {
            server.stop();
        }
        // Closes the provider obtained for this app, after the looper threads that use it have
        // stopped.
        AppDataProvider.get(app).close();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Sets one connected network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE (LTE). */
    protected void setNetwork(int type) {
        setNetwork(type, TelephonyManager.NETWORK_TYPE_LTE);
    }

    protected void setNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports one connected network of the given type and subtype to every reader
        // in CommonUtil.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the stand-in on a free port and points the param_biz_url setting at it. */
    protected void startServer() throws Exception {
        // Port 0 binds any free port; server.port() gives the one chosen.
        server = CollectionServer.start(0);
        // Stored in the same parameter preferences that setParam writes.
        setParam("param_biz_url", "http://127.0.0.1:" + server.port() + "/");
    }

    protected void setParam(String name, String value) {
        PreferenceUtil.setStringPref(PreferenceUtil.getSdkParamPreferences(app), name, value);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with the message once 15 seconds have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected JSONObject received(int index) throws Exception {
        return new JSONObject(server.received().get(index));
    }

    protected int bufferedEvents() {
        return AppDataProvider.get(app).selectEventCount();
    }

    /** Decodes a packed file as the server would: gunzip, Base64, JSON. */
    protected static JSONObject unpack(File packed) throws Exception {
        // The reverse of packing: the file is gzip over ASCII Base64 text of the JSON.
        byte[] gzip = FileUtil.readFromFile(packed);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(SecurityUtil.decodeBase64(
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII)));
        }
    }
}
