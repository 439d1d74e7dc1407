package com.pelverix.util;

import android.app.Activity;

import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.model.Book;

/**
 * Opens a local PDF book (PDFV2) in the app's PDF screen.
 */
public class PdfV2Opener {

    public static void open(Activity activity, Book book) {
        activity.startActivity(PDFBrowseActivity.createIntent(activity, book));
    }
}
