/*
 * Drives the agent against a local server under upload policies 0 to 4, the default rule for type
 * 29, forced flushes, the request interval with the 2G silent period, and a server that is down.
 * Each test starts on Wi-Fi with the server up and initSDK done, then changes the policy or
 * network as it needs. Events go in through onEvent and are checked either by the buffered count
 * or by decoding the app array of each received message. Sending runs off the test thread, so each
 * positive check waits with await, while checks that nothing was sent come after a step that
 * leaves time for a send.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zenlalio.appdata.common.ConfigUtil;
import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.SettingEvent;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Uploads to the stand-in collection server under each policy. */
public class UploadPolicyTest extends AgentTestBase {

    @Before
    public void connect() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        startServer();
        AppDataAgent.initSDK(app, "key", "channel");
    }

    /**
     * Events differ only by the id passed in, so tests tell batches apart by their count, not
     * their content.
     */
    private SettingEvent event(int id) {
        return new SettingEvent(app, id, "volume", "1", "2");
    }

    private void sendEvents(int count) throws Exception {
        // Counts from the current buffer size rather than from zero, since earlier steps in a test
        // may already have left events buffered.
        int start = bufferedEvents();
        for (int i = 0; i < count; i++) {
            AppDataAgent.onEvent(app, event(i + 1));
        }
        await(count + " buffered events", () -> bufferedEvents() == start + count);
    }

    private JSONArray awaitMessage(int index) throws Exception {
        // Waits for at least index + 1 messages, then returns that message's body.app array; index
        // 0 is the first message.
        await("message " + index, () -> server.received().size() > index);
        return received(index).getJSONObject("body").getJSONArray("app");
    }

    @Test
    public void policy0SendsEachEventAtOnce() throws Exception {
        AppDataAgent.setUploadPolicy(app, 0, 0);
        // Read before sending, so the await below sees the counter rise by one, which shows the
        // reply was handled and not only that the message arrived.
        long successes = AppDataAgentController.netSucess;
        SettingEvent setting = event(1);
        AppDataAgent.onEvent(app, setting);
        await("the answer read", () -> AppDataAgentController.netSucess == successes + 1);
        JSONArray app0 = awaitMessage(0);
        assertEquals(1, app0.length());
        // The event id travels under the key spelled indentification.
        assertEquals(setting.getId(), app0.getJSONObject(0).getString("indentification"));
        JSONObject header = received(0).getJSONObject("header");
        assertEquals("key", header.getString("appKey"));
        assertEquals("channel", header.getString("channel"));
        assertFalse(header.getString("udid").isEmpty());
    }

    @Test
    public void policy1SendsTheEleventhWithTheTenBefore() throws Exception {
        AppDataAgent.setUploadPolicy(app, 1, 0);
        sendEvents(10);
        // Ten buffered events send nothing; the eleventh sets off one message holding all eleven.
        assertTrue(server.received().isEmpty());
        AppDataAgent.onEvent(app, event(11));
        assertEquals(11, awaitMessage(0).length());
        // After a good send the pending file is removed, the buffer is empty and a last-send time
        // is recorded.
        await("the sent file removed", () -> FileUtil.getPendingFile(app) == null);
        assertEquals(0, bufferedEvents());
        assertTrue(ConfigUtil.getLastSendTime(app) > 0);
    }

    @Test
    public void policy2SendsOnlyOverWifi() throws Exception {
        AppDataAgent.setUploadPolicy(app, 2, 0);
        // On mobile the first event is only stored; back on Wi-Fi the second goes out in a
        // one-event message, and it is the only message received.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        AppDataAgent.onEvent(app, event(1));
        await("the event stored", () -> bufferedEvents() == 1);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        AppDataAgent.onEvent(app, event(2));
        assertEquals(1, awaitMessage(0).length());
        assertEquals(1, server.received().size());
    }

    @Test
    public void policy3SendsWrittenFoldersWhenTheIntervalPasses() throws Exception {
        AppDataAgent.setUploadPolicy(app, 3, 60000);
        sendEvents(2);
        // Under policy 3 a flush only writes the events into an unpacked folder, and sending waits
        // for the 60000 ms interval.
        AppDataAgent.flushImmediately(app);
        assertNotNull(FileUtil.getUnpackedDir(app));
        // Idling the main looper 59 s stays short of the interval, and the sleep gives any send
        // time to arrive before the empty check; one more second reaches 60 s and both events go
        // out.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertTrue(server.received().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, awaitMessage(0).length());
    }

    @Test
    public void policy4SendsWrittenFoldersOnlyWhenAsked() throws Exception {
        AppDataAgent.setUploadPolicy(app, 4, 0);
        sendEvents(10);
        AppDataAgent.onEvent(app, event(11));
        // Under policy 4 the eleventh event writes the buffer to a folder instead of sending it;
        // only onUploadTodayData sends it.
        await("the buffer written", () -> bufferedEvents() == 0);
        assertNotNull(FileUtil.getUnpackedDir(app));
        assertTrue(server.received().isEmpty());
        AppDataAgent.onUploadTodayData(app);
        assertEquals(11, awaitMessage(0).length());
    }

    @Test
    public void policy5SendsType29AtOnceAndBuffersTheRest() throws Exception {
        sendEvents(1);
        AppEvent urgent = new AppEvent(app, 29);
        // Runs under the policy initSDK leaves in place: the type 29 event goes out alone at once
        // while the earlier event stays buffered.
        AppDataAgent.onEvent(app, urgent);
        JSONArray app0 = awaitMessage(0);
        assertEquals(1, app0.length());
        assertEquals("29", app0.getJSONObject(0).getString("type"));
        assertEquals(1, bufferedEvents());
    }

    @Test
    public void flushImmediatelySendsTheBuffer() throws Exception {
        sendEvents(3);
        AppDataAgent.flushImmediately(app);
        assertEquals(3, awaitMessage(0).length());
    }

    @Test
    public void checkRequestWaitsOutTheIntervalAndThe2GSilentPeriod() throws Exception {
        // A request interval of 5 with a send time just recorded lets the flush only pack the
        // file; the interval then goes back to 0, so only the EDGE network holds back the upload,
        // and on plain mobile it goes through.
        setParam("param_request_interval", "5");
        ConfigUtil.setLastSendTime(app);
        sendEvents(1);
        AppDataAgent.flushImmediately(app);
        await("the packed file", () -> FileUtil.getPendingFile(app) != null);
        setParam("param_request_interval", "0");
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        AppDataAgent.onUploadTodayData(app);
        Thread.sleep(500);
        assertTrue(server.received().isEmpty());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        AppDataAgent.onUploadTodayData(app);
        assertEquals(1, awaitMessage(0).length());
    }

    @Test
    public void serverDownKeepsEventsAndFiles() throws Exception {
        // Stopped before sending, so the policy 0 send fails and the event ends up stored in the
        // buffer.
        server.stop();
        AppDataAgent.setUploadPolicy(app, 0, 0);
        AppDataAgent.onEvent(app, event(1));
        await("the failed event stored", () -> bufferedEvents() == 1);
        long attempts = AppDataAgentController.NetpatchCount;
        AppDataAgent.flushImmediately(app);
        // The flush is expected to try the batch three times, counted by NetpatchCount, and then
        // leave the packed file pending with no unpacked folder.
        await("three batch attempts", () -> AppDataAgentController.NetpatchCount == attempts + 3);
        assertNotNull(FileUtil.getPendingFile(app));
        assertNull(FileUtil.getUnpackedDir(app));
        server = null;
    }
}
