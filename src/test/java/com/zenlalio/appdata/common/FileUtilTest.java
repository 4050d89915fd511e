/*
 * Tests FileUtil's upload storage under the app's files directory. A batch of event strings is
 * written as a temporary folder, read back per file type as one JSON array, and deleted as a
 * whole. A second test plants entries in the upload folder by hand to pin down which names
 * getPendingFile and getUnpackedDir accept.
 */
package com.zenlalio.appdata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tempFileReadsBackAsJsonArrayAndDeletesAsFolder() throws Exception {
        // An empty list writes nothing and returns false.
        assertFalse(FileUtil.write2UploadTempFile(app, Collections.<String>emptyList(), 0, 2));
        assertTrue(FileUtil.write2UploadTempFile(app,
                Arrays.asList("{\"a\":1}", "{\"b\":2}"), FileUtil.FILE_TYPE_APP, 2));
        File dir = FileUtil.getUnpackedDir(app);
        // The strings come back as a single JSON array in the order given, and a file type that
        // was never written reads as null.
        JSONArray events = new JSONArray(FileUtil.readFromFile(dir, FileUtil.FILE_TYPE_APP));
        assertEquals(2, events.length());
        assertEquals(2, events.getJSONObject(1).getInt("b"));
        assertNull(FileUtil.readFromFile(dir, FileUtil.FILE_TYPE_CONTENT));

        // delete removes the folder itself, not only the files inside it.
        assertTrue(FileUtil.delete(dir, 2));
        assertFalse(dir.exists());
    }

    @Test
    public void pendingFilesAreDigitsAndTemporaryFoldersEndInTmp() throws Exception {
        assertNull(FileUtil.getPendingFile(app));
        // Built by hand so that entries can be placed where both lookups search.
        File upload = new File(app.getFilesDir(), "appdata_" + app.getPackageName() + "/upload");
        assertTrue(new File(upload, "abc").createNewFile());
        assertTrue(new File(upload, "2.tmp").createNewFile());
        // Neither a non-numeric file nor a plain file named 2.tmp is picked: a pending file needs
        // an all-digit name, and an unpacked entry must be a directory ending in .tmp.
        assertNull(FileUtil.getPendingFile(app));
        assertNull(FileUtil.getUnpackedDir(app));

        assertTrue(new File(upload, "12345").createNewFile());
        assertTrue(new File(upload, "1.tmp").mkdir());
        // Once an all-digit file and a .tmp directory exist, each lookup returns the matching
        // entry.
        assertEquals("12345", FileUtil.getPendingFile(app).getName());
        assertEquals("1.tmp", FileUtil.getUnpackedDir(app).getName());
    }
}
