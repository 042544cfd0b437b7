package com.dalrorio.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The firmware check's comparison of a version with the minimum that a feature needs. */
public class VersionUtilsTest {
    @Test
    public void aTenthPatchReleaseIsNewerThanASecond() {
        assertEquals(VersionUtils.VERSION_NEWER,
                VersionUtils.validateVersion("SLFD-2.0.10-170101 00:00:00", "SLFD-2.0.2-170505 13:09:38"));
        assertEquals(VersionUtils.VERSION_OLDER,
                VersionUtils.validateVersion("SLFD-2.0.2-170505 13:09:38", "SLFD-2.0.10-170101 00:00:00"));
    }
}
