/*
 * Checks VersionUtils.isNewerVersion(current, offered): it is true only when the second version is
 * later, comparing dot-separated parts as numbers. Equal, empty and null versions are never newer.
 */
package com.renvivel.ycf.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule behind About's latest-version row and the upgrade dialog: a later version is offered. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Test
    public void partsCompareAsNumbers() {
        // 9 < 10 as numbers, although "10" sorts before "9" as text.
        assertTrue(VersionUtils.isNewerVersion("5.9.1", "5.10.0"));
        assertFalse(VersionUtils.isNewerVersion("5.10.0", "5.9.9"));
        // A missing third part ranks below 1.
        assertTrue(VersionUtils.isNewerVersion("5.9", "5.9.1"));
    }

    @Test
    public void sameOrUnknownVersionIsNotNewer() {
        assertFalse(VersionUtils.isNewerVersion("5.9.1", "5.9.1"));
        assertFalse(VersionUtils.isNewerVersion("5.9.1", ""));
        assertFalse(VersionUtils.isNewerVersion(null, "6.0"));
    }
}
