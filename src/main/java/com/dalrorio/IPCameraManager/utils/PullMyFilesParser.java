/*
 * Parses an XML file listing into a list of MyFile records, using a pull parser that walks the
 * events in order. Each ALLFile element opens a new record, and its NAME, FPATH, SIZE, TIMECODE,
 * TIME and ATTR children fill the record's fields. The closing ALLFile tag appends the record to
 * the list. The parser moves forward through the stream only, so the current record is the only
 * state carried between events, and every value is stored as the raw string without conversion.
 */
package com.dalrorio.IPCameraManager.utils;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullMyFilesParser {

    /**
     * Field tags must appear inside an ALLFile element; otherwise myFile is still null when a
     * setter runs and a NullPointerException escapes. A document with no ALLFile elements returns
     * an empty list.
     */
    public List<MyFile> parse(InputStream in) throws Exception {
        List<MyFile> myFiles = null;
        MyFile myFile = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // Straight after setInput the parser sits on START_DOCUMENT, so the first pass of the loop
        // creates the list before any tag is seen.
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    myFiles = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("ALLFile")) {
                        myFile = new MyFile();
                    } else if (parser.getName().equals("NAME")) {
                        // Steps onto the text event so getText returns the element's content. For
                        // an empty element such as <NAME/>, the next event is the END_TAG, and the
                        // field gets whatever getText returns there.
                        eventType = parser.next();
                        myFile.setFileName(parser.getText());
                    } else if (parser.getName().equals("FPATH")) {
                        eventType = parser.next();
                        myFile.setFilePath(parser.getText());
                    } else if (parser.getName().equals("SIZE")) {
                        eventType = parser.next();
                        myFile.setFileSize(parser.getText());
                    } else if (parser.getName().equals("TIMECODE")) {
                        eventType = parser.next();
                        myFile.setFileTimeCode(parser.getText());
                    } else if (parser.getName().equals("TIME")) {
                        eventType = parser.next();
                        myFile.setFileTime(parser.getText());
                    } else if (parser.getName().equals("ATTR")) {
                        eventType = parser.next();
                        myFile.setFileAttr(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("ALLFile")) {
                        myFiles.add(myFile);
                        myFile = null;
                    }
                    break;
            }
            // Inside a field branch the parser has already been moved once, so this call skips
            // past the text event and the loop sees that element's END_TAG next.
            eventType = parser.next();
        }


        return myFiles;
    }


    /**
     * Inner, non-static class, so each instance belongs to a PullMyFilesParser; parse creates them
     * through its own instance. All fields stay null until the matching tag is read.
     */
    public class MyFile {
        String name;
        String fpath;
        String size;
        String timecode;
        String time;
        String attr;

        public String getFileName() {
            return name;
        }

        public String getFilePath() {
            return fpath;
        }

        public String getFileSize() {
            return size;
        }

        public String getFileTimeCode() {
            return timecode;
        }

        public String getFileTime() {
            return time;
        }

        public String getFileAttr() {
            return attr;
        }

        public void setFileName(String name) {
            this.name = name;
        }

        public void setFilePath(String fpath) {
            this.fpath = fpath;
        }

        public void setFileSize(String size) {
            this.size = size;
        }

        public void setFileTimeCode(String timecode) {
            this.timecode = timecode;
        }

        public void setFileTime(String time) {
            this.time = time;
        }

        public void setFileAttr(String attr) {
            this.attr = attr;
        }
    }
}
