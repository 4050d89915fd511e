package com.zenlalio.appdata;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zenlalio.appdata.common.AppDataProvider;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.common.PreferenceUtil;
import com.zenlalio.appdata.common.SecurityUtil;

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

/**
 * Gives each test a fresh agent (statics reset), and helpers to read what the library stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

    protected Application app;

    @Before
    public void resetAgent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(AppDataAgent.class, "sController", null);
        setStatic(AppDataProvider.class, "provider", null);
    }

    @After
    public void stopAgent() throws Exception {
        Object controller = getStatic(AppDataAgent.class, "sController");
        if (controller != null) {
            for (String name : new String[] {"mSendHandler", "mMainHandler"}) {
                Field field = AppDataAgentController.class.getDeclaredField(name);
                field.setAccessible(true);
                Looper looper = ((Handler) field.get(controller)).getLooper();
                looper.quit();
                // Work in flight ends before the next test resets the singletons.
                looper.getThread().join();
            }
        }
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

    protected void setParam(String name, String value) {
        PreferenceUtil.setStringPref(PreferenceUtil.getSdkParamPreferences(app), name, value);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected int bufferedEvents() {
        return AppDataProvider.get(app).selectEventCount();
    }

    /** Decodes a packed file as the server would: gunzip, Base64, JSON. */
    protected static JSONObject unpack(File packed) throws Exception {
        byte[] gzip = FileUtil.readFromFile(packed);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(SecurityUtil.decodeBase64(
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII)));
        }
    }
}
