/*
 * Parses two small Function documents and checks that status, value and string come back as the
 * element text, or as null when the element is missing.
 */
package com.dalrorio.IPCameraManager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullValueParserTest {
    /**
     * The XML is fed to the parser as UTF-8 bytes through a stream.
     */
    private static PullValueParser.CameraValue parse(String xml) throws Exception {
        return new PullValueParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsStatusValueAndStringAndLeavesOutWhatIsMissing() throws Exception {
        PullValueParser.CameraValue full = parse("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<Function><Cmd>3012</Cmd><Status>0</Status><Value>42</Value>"
                + "<String>a,b,c</String></Function>");
        assertEquals("0", full.getStatus());
        assertEquals("42", full.getValue());
        assertEquals("a,b,c", full.getStr());

        // There is no XML declaration and no Value or String element here; both getters return
        // null, not an empty string.
        PullValueParser.CameraValue statusOnly = parse("<Function><Cmd>4003</Cmd><Status>-1</Status></Function>");
        assertEquals("-1", statusOnly.getStatus());
        assertNull(statusOnly.getValue());
        assertNull(statusOnly.getStr());
    }
}
