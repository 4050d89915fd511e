/*
 * Checks the crash log's size cap through ExceptionHandler's static save and read calls alone,
 * with no agent set up.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashCacheStaysWithin8192Chars() throws Exception {
        // 8193 characters is over the cap by itself, so nothing is stored and the log reads as
        // null.
        ExceptionHandler.saveCrashInfoToFile(app, "x".repeat(8193));
        assertNull(ExceptionHandler.getCrashLog(app));
        ExceptionHandler.saveCrashInfoToFile(app, "a".repeat(5000));
        // 5000 + 5000 = 10000 would pass 8192, so this second save is expected to be dropped and
        // only the "a" entry kept.
        ExceptionHandler.saveCrashInfoToFile(app, "b".repeat(5000));
        assertEquals(1, ExceptionHandler.getCrashLog(app).length());
        assertEquals("a".repeat(5000), ExceptionHandler.getCrashLog(app).getJSONObject(0).getString("context"));
    }
}
