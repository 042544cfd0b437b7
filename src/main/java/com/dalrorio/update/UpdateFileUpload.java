/*
 * Sends one file or stream to a URL as a single-part multipart/form-data POST and reports whether
 * the server answered 200. Errors are printed and turned into false. Both entry points supply a
 * stream and hand it to post, which writes the boundary, the part header, the raw bytes and the
 * closing boundary. The URL belongs to each UploadPack, but the part text and the stream are
 * static. They are shared by every pack and must be set before an upload.
 */
package com.dalrorio.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads an update file to the camera as one multipart/form-data POST; true when the camera
 * answers 200.
 */
public class UpdateFileUpload {

    public static class UploadPack {
        public String url;
        /** The part's Content-Disposition line, and what follows the file's bytes in the part. */
        public static String content_disposistion_head;
        public static String content_disposistion_end;
        /**
         * A single stream shared by all packs. It is read by uploadInputStream only, never by
         * uploadWithFile.
         */
        public static InputStream is;
    }

    public static boolean uploadInputStream(UploadPack pack) {
        // The shared stream is closed after one upload, whatever the result, so UploadPack.is must
        // be set again before the next call.
        try (InputStream in = UploadPack.is) {
            return post(pack, in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean uploadWithFile(File file, UploadPack pack) {
        try (InputStream in = new FileInputStream(file)) {
            return post(pack, in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean post(UploadPack pack, InputStream in) throws IOException {
        // The boundary is based on the current time. The body is "--b", the head line, the
        // octet-stream type, a blank line, the bytes, the end text, then "--b--", each separated
        // by CRLF.
        String boundary = "----UpdateFileUpload" + System.currentTimeMillis();
        HttpURLConnection con = (HttpURLConnection) new URL(pack.url).openConnection();
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // Chunked streaming sends the body as it is written, so a large update file is not
            // buffered in memory first.
            con.setChunkedStreamingMode(4096);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = con.getOutputStream()) {
                out.write(("--" + boundary + "\r\n" + UploadPack.content_disposistion_head
                        + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                out.write((UploadPack.content_disposistion_end + "\r\n--" + boundary + "--\r\n")
                        .getBytes("UTF-8"));
            }
            // Reading the response code finishes the request. Any status but 200, such as 201 or
            // 500, gives false, just as an exception does.
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            con.disconnect();
        }
    }
}
