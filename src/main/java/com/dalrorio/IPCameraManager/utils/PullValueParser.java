/*
 * Pulls the three answer fields out of one XML stream into a CameraValue by walking every parser
 * event until the end of the document.
 */
package com.dalrorio.IPCameraManager.utils;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the camera's XML answer to one command: its Status, Value and String elements, wherever
 * they sit in the document.
 */
public class PullValueParser {

    public CameraValue parse(InputStream in) throws Exception {
        CameraValue value = new CameraValue();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // nextText reads the element's text and leaves the parser on its end tag; a
                // repeated element overwrites the earlier one, and a missing one leaves its field
                // null.
                if (parser.getName().equals("Status")) {
                    value.status = parser.nextText();
                } else if (parser.getName().equals("Value")) {
                    value.value = parser.nextText();
                } else if (parser.getName().equals("String")) {
                    value.str = parser.nextText();
                }
            }
            eventType = parser.next();
        }

        return value;
    }

    /**
     * An inner class, so each instance belongs to a PullValueParser; its fields are
     * package-private so parse can fill them.
     */
    public class CameraValue {
        String status;
        String value;
        String str;

        public String getStatus() {
            return status;
        }

        public String getValue() {
            return value;
        }

        public String getStr() {
            return str;
        }
    }
}
