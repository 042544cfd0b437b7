/*
 * Stand-in for the PDF viewer library's scroll handle; the PDFView stand-in has no pages to
 * scroll, so the handle only exists to be handed over.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
