/*
 * Tests AppDataProvider with a fresh instance for every test: the static provider field is nulled
 * through reflection before get, and the instance is closed afterwards. The checks cover counting
 * events, the key-value map and deleting events by a list of quoted ids.
 */
package com.zenlalio.appdata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataProviderTest {

    private AppDataProvider provider;

    @Before
    public void newProvider() throws Exception {
        // Clearing the static field means get starts each test with no cached provider left from
        // an earlier, already closed one.
        Field field = AppDataProvider.class.getDeclaredField("provider");
        field.setAccessible(true);
        field.set(null, null);
        provider = AppDataProvider.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeProvider() {
        provider.close();
    }

    @Test
    public void countSkipsRowsWithoutId() {
        provider.inserEvent("a", "{}");
        // The row with a null id does not add to the count, which stays at 1.
        provider.inserEvent(null, "{}");
        assertEquals(1, provider.selectEventCount());
    }

    @Test
    public void mapReplacesAndMissingKeyReadsZero() {
        provider.putMap("k", 5);
        // A second putMap on the same key replaces the value, and a key that was never put reads
        // as 0 rather than failing.
        provider.putMap("k", 7);
        assertEquals(7, provider.getMapValue("k"));
        assertEquals(0, provider.getMapValue("none"));
    }

    @Test
    public void deleteTakesAQuotedIdList() {
        provider.inserEvent("a", "{\"n\":1}");
        provider.inserEvent("b", "{\"n\":2}");
        provider.inserEvent("c", "{\"n\":3}");
        // An empty id list returns false; ids go in as comma-separated, double-quoted strings, and
        // afterwards only c remains, with its JSON unchanged.
        assertFalse(provider.deleteEvent(""));
        assertTrue(provider.deleteEvent("\"a\",\"b\""));
        Map<String, String> left = provider.selectEventList();
        assertEquals(1, left.size());
        assertEquals("{\"n\":3}", left.get("c"));
    }
}
