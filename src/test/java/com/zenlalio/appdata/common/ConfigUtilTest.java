/*
 * Checks ConfigUtil on a fresh Robolectric app: the parameter defaults, the first-send flag, a
 * whitelist that hides unknown keys from getParam, and the lower bounds put on limits set from
 * outside.
 */
package com.zenlalio.appdata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsAndWhitelist() {
        assertEquals("1", ConfigUtil.getParam(app, ConfigUtil.PREF_SDK_PARAM_MAIN_SWITCH));
        assertEquals("1001", ConfigUtil.getParam(app, ConfigUtil.PREF_SDK_PARAM_BIZ_CODE));
        assertEquals(0, ConfigUtil.getRequestInterval(app));
        assertEquals(4096, ConfigUtil.getMaxPackageSize(app));
        assertEquals(100, ConfigUtil.getMaxSilentPeriod(app));
        // isFirstSend holds only until setLastSendTime records a time.
        assertTrue(ConfigUtil.isFirstSend(app));
        ConfigUtil.setLastSendTime(app);
        assertFalse(ConfigUtil.isFirstSend(app));

        // Written straight into the SDK parameter preferences, a key outside the known set still
        // reads as null through getParam.
        PreferenceUtil.setStringPref(PreferenceUtil.getSdkParamPreferences(app), "param_other", "x");
        assertNull(ConfigUtil.getParam(app, "param_other"));
    }

    @Test
    public void limitsFromTheServerHaveFloors() {
        // Values below a floor are raised to it and values above are kept: a package size of 1000
        // becomes 2048 while 3000 stays, and a silent period of 30 becomes 60 while 90 stays.
        ConfigUtil.setMaxPackageSize(app, 1000);
        assertEquals(2048, ConfigUtil.getMaxPackageSize(app));
        ConfigUtil.setMaxPackageSize(app, 3000);
        assertEquals(3000, ConfigUtil.getMaxPackageSize(app));
        ConfigUtil.setMaxSilentPeriod(app, 30);
        assertEquals(60, ConfigUtil.getMaxSilentPeriod(app));
        ConfigUtil.setMaxSilentPeriod(app, 90);
        assertEquals(90, ConfigUtil.getMaxSilentPeriod(app));
    }
}
