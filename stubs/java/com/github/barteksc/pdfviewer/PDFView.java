/*
 * Stand-in for PDFView of the PDF viewer library (com.github.barteksc.pdfviewer), a renderer whose
 * served form needs Android-only native libraries. It renders no pages: load() reads the document
 * and shows its PDF header and size as text, or why it could not be read.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public class Configurator {
        private final InputStream mStream;
        private final File mFile;

        private Configurator(InputStream stream, File file) {
            mStream = stream;
            mFile = file;
        }

        /**
         * The flag is ignored here, whereas the library renders annotations when it is true.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        /**
         * The handle is dropped here, whereas the library attaches it to the view for scrolling
         * pages.
         */
        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public void load() {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = mFile != null ? new FileInputStream(mFile) : mStream) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
            } catch (IOException e) {
                setText(e.toString());
                return;
            }
            String text = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
            int end = text.indexOf('\n');
            if (!text.startsWith("%PDF-") || end < 0) {
                setText("not a PDF document");
            } else {
                setText(text.substring(0, end).trim() + ", " + data.size() + " bytes");
            }
        }
    }
}
