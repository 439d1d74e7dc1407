/*
 * Shows a local PDF book as a ListView of page images drawn with the platform PdfRenderer.
 * onCreate opens the file read-only and builds the renderer. The adapter asks renderPage for each
 * row's bitmap at the list's width, and onDestroy closes the renderer and then its file
 * descriptor. The "book_index" extra picks the row the list starts at.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ToastUtil;

import java.io.File;

import roboguice.inject.InjectView;

/**
 * PDF阅读: the pages of a local PDF book one under another, each drawn to the screen's width.
 * "book_index" is the page to start at.
 */
public class PDFBrowseActivity extends SupperActivity {

    @InjectView(R.id.act_pdf_browse_list)
    ListView listView;

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private Book book;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, PDFBrowseActivity.class);
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        Book book = (Book) getIntent().getSerializableExtra("book");
        return new ActionBarConfig(book == null ? "" : book.getBookTitle());
    }

    @Override
    protected int getContentView() {
        return R.layout.act_pdf_browse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        // If opening or parsing the file fails (no file, or not a PDF), the screen shows a toast
        // and finishes before any adapter is set.
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(PathUtil.getBookFilePath(book)), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "文件打开失败");
            finish();
            return;
        }
        listView.setAdapter(new PageAdapter());
        int start = getIntent().getIntExtra("book_index", 0);
        // Row 0 needs no selection, and an index at or past the page count is ignored rather than
        // passed to setSelection.
        if (start > 0 && start < renderer.getPageCount()) {
            listView.setSelection(start);
        }
    }

    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The list has zero rows while there is no renderer, so it never asks for a page that
            // cannot be opened.
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is reused when the list hands back an ImageView, but it still gets a newly
            // rendered bitmap for its position.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PDFBrowseActivity.this);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            // The parent's width can be 0 before layout, and the floor of 1 keeps createBitmap
            // from getting a zero width.
            imageView.setImageBitmap(renderPage(position, Math.max(1, parent.getWidth())));
            return imageView;
        }
    }

    /**
     * This is synchronized because PdfRenderer allows only one open page at a time, and each call
     * opens, renders and closes its page before it returns.
     */
    private synchronized Bitmap renderPage(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            // The height keeps the page's aspect ratio. For example, a 612×792 page at width 1080
            // gives 1080*792/612 = 1397 after integer division. Both floors of 1 guard the divisor
            // and the result.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PdfRenderer draws only the page content, so the bitmap is filled white first to give
            // blank areas a paper background.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The renderer is closed before the descriptor it reads from, and either may be null
            // when onCreate finished early.
            if (renderer != null) {
                renderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
