/*
 * Checks that two strings differing only in the second UTF-8 byte of one character give different
 * checksums, and that a single non-ASCII character still yields exactly four characters.
 */
package com.zenlalio.appdata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The checksum behind each event id runs over every byte of the content, as unsigned values. */
public class CRCUtilTest {

    @Test
    public void multiByteContentIsSummedWholeIntoFourHexDigits() {
        // "é" and "è" share their first UTF-8 byte and differ only in the second.
        assertNotEquals(CRCUtil.crc16("aé"), CRCUtil.crc16("aè"));
        assertEquals(4, CRCUtil.crc16("é").length());
    }
}
