/*
 * Probes the boundary of the time rule: a visit exactly 20000 ms after the first buffered event's
 * start stays buffered, while one at 20001 ms flushes all three events, so the rule is a strict
 * greater-than.
 */
package com.zenlalio.appdata;

import static org.junit.Assert.assertEquals;

import com.zenlalio.appdata.common.FileUtil;
import com.zenlalio.appdata.object.AppEvent;
import com.zenlalio.appdata.object.SettingEvent;

import org.junit.Test;

/** The mixed policy's 20 s rule, with no network up so the flushed file stays pending. */
public class EventHandlerTest extends AgentTestBase {

    /**
     * Sends a type 2 event with the given start time, then waits for the buffer count to settle at
     * bufferedAfter; 0 means the event set off a flush.
     */
    private void onVisitAt(long startTime, int bufferedAfter) throws Exception {
        AppDataAgent.onEvent(app, new AppEvent(app, 2).setStartTime(startTime));
        await(bufferedAfter + " buffered events", () -> bufferedEvents() == bufferedAfter);
    }

    @Test
    public void mixedPolicyFlushesOnAnEventOver20sAfterTheBuffersFirst() throws Exception {
        SettingEvent first = new SettingEvent(app, 1, "volume", "1", "2");
        AppDataAgent.onEvent(app, first);
        await("the first event", () -> bufferedEvents() == 1);
        onVisitAt(first.getEventStartTime() + 20000, 2);
        onVisitAt(first.getEventStartTime() + 20001, 0);
        // The packed file appears after the buffer empties, so it is awaited separately before it
        // is unpacked.
        await("the packed file", () -> FileUtil.getPendingFile(app) != null);
        assertEquals(3, unpack(FileUtil.getPendingFile(app)).getJSONObject("body")
                .getJSONArray("app").length());
    }
}
