/*
 * Builds three headers in a row, each from a new HeaderBuilder on the same app, to show that what
 * was sent is remembered across instances. SEND_ONCE keys appear only the first time,
 * SEND_ON_CHANGED keys come back when their value changes, SEND_ALWAYS keys come every time, and
 * empty strings or null objects are left out.
 */
package com.zenlalio.appdata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject header(String country, String osVer, String time) {
        HeaderBuilder hb = new HeaderBuilder(app);
        hb.put("country", country, HeaderBuilder.SEND_ONCE);
        hb.put("osVer", osVer, HeaderBuilder.SEND_ON_CHANGED);
        hb.put("time", time, HeaderBuilder.SEND_ALWAYS);
        // An empty uid and a null location are put on every call but never show up in any built
        // header.
        hb.put("uid", "", HeaderBuilder.SEND_ALWAYS);
        hb.put("location", (JSONObject) null, HeaderBuilder.SEND_ALWAYS);
        return hb.build();
    }

    @Test
    public void sendOnceSendOnChangeAndEmptyValuesDropped() throws Exception {
        JSONObject first = header("US", "15", "1");
        assertEquals("{\"country\":\"US\",\"osVer\":\"15\",\"time\":\"1\"}", first.toString());
        // Country changes from US to CN but is SEND_ONCE, so it stays out; osVer is still 15, so
        // it stays out too.
        JSONObject second = header("CN", "15", "1");
        assertEquals("{\"time\":\"1\"}", second.toString());
        // osVer moves to 16 and comes back, time is sent as always, and country never returns.
        JSONObject third = header("CN", "16", "2");
        assertEquals("16", third.getString("osVer"));
        assertFalse(third.has("country"));
    }
}
