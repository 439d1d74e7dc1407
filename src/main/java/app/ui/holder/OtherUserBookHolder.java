/*
 * Shows a book from another user's list as a title and a cover bitmap. The cover comes from a
 * cached file under PathUtil.coverPath when one exists with content, and otherwise from the book's
 * image URL; CoverLoadTask loads it asynchronously, tagged with the book id. The holder can be
 * rebound before a load finishes, so each callback compares that id with the current book. Only a
 * matching result touches coverBitmap, the single bitmap this holder owns and recycles.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import app.download.CoverLoadTask;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.PathUtil;
import com.pelverix.widget.ShelfTextView;
import com.yc.mxxs.R;

import java.io.File;

import commonutil.StringUtil;

public class OtherUserBookHolder extends AdvBaseViewHolder {

    private final String TAG = OtherUserBookHolder.class.getSimpleName();

    /**
     * Passed to every CoverLoadTask as its image width.
     */
    private final int imageWidth;

    private ImageView coverView;

    private ShelfTextView titleView;

    /**
     * The bitmap shown in coverView; it is recycled when replaced, on reset and on a failed load.
     */
    private Bitmap coverBitmap;

    public OtherUserBookHolder(View originView, Context context, int imageWidth) {
        super(originView, context);
        this.imageWidth = imageWidth;
    }

    @Override
    protected void initView(View originView) {
        this.coverView = (ImageView) findViewById(R.id.item_other_user_bf_iv);
        this.titleView = (ShelfTextView) findViewById(R.id.item_other_user_bf_title_and_author);
    }

    @Override
    protected void renderAdv() {
        if (getAdvPos() == null) return;
        // Title and cover are bound in separate try blocks, so a failure in one still lets the
        // other render.
        try {
            bindTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bindCover();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void resetAdv() {
        try {
            // The view lets go of the bitmap before it is recycled, so it never draws a recycled
            // bitmap.
            coverView.setImageBitmap(null);
            recycleBitmap(coverBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void releaseResources() {
        if(getAdvPos()==null) return;
        try {
            bindTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindTitle() {
        // Concatenating with an empty string turns a null title into the text null; the extensions
        // are removed wherever they occur, so Story.txt becomes Story.
        String bookTitle = ("" + ((BookSummary) getBook()).getTitle()).replace(".epub", "").replace(".txt", "").replace(".pdf", "");
        this.titleView.setText(bookTitle);
    }

    private void bindCover() {
        BookSummary book = getBook();
        // The cache name is the id followed directly by jpgx, with no dot; a cached file is loaded
        // with an empty URL.
        String saveCoverPath = PathUtil.coverPath + book.getId() + "jpgx";
        File imageFile = new File(saveCoverPath);
        if (imageFile.exists() && imageFile.length() > 0) {
            loadCover(book.getId(), "", saveCoverPath);
            return;
        } else {
            String coverURL = book.getImg();
            if (StringUtil.isNotEmpty(coverURL)) {
                coverURL = ApiClient.toGoodBooksUrl(coverURL);
                loadCover(book.getId(), coverURL, saveCoverPath);
            } else {
                //重置图片
                coverView.setImageResource(R.drawable.ic_book_default);
            }
        }
    }

    private void loadCover(String bookUUid, String coverPath, String saveCoverPath) {
        CoverLoadTask task = new CoverLoadTask(getContext(), coverPath, saveCoverPath) {
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                // The load is asynchronous and the holder may be rebound meanwhile. A result for a
                // different id is recycled, and the default cover is shown unless a cover is already displayed.
                BookSummary mostRecentlyBook = getBook();
                if (!this.getUuid().equalsIgnoreCase(mostRecentlyBook.getId())) {
                    recycleBitmap(bitmap);
                    if (coverBitmap == null || coverBitmap.isRecycled()) {
                        coverView.setImageResource(R.drawable.ic_book_default);
                    }
                    return;
                }
                coverView.setImageBitmap(bitmap);
                // The old bitmap is recycled only after the new one is set, so the view never
                // draws a recycled bitmap.
                if (coverBitmap != null) {
                    recycleBitmap(coverBitmap);
                }
                coverBitmap = bitmap;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
                Logger.e(TAG, "this.url=" + this.getUrl() + ",savePath=" + this.getSavePath() +",book coverImage load Exception:", e);
                BookSummary mostRecentlyBook = getBook();
                if (!this.getUuid().equalsIgnoreCase(mostRecentlyBook.getId())) {
                    return;
                }
                // coverBitmap is recycled but not cleared, so later checks rely on isRecycled
                // rather than on null.
                if (coverBitmap != null) {
                    coverView.setImageBitmap(null);
                    recycleBitmap(coverBitmap);
                }
                coverView.setImageResource(R.drawable.ic_book_default);
            }
        };
        // Both callbacks compare the id set here with the current book.
        task.setUuid(bookUUid);
        task.setImageWidth(imageWidth);
        task.execute();
    }

    /**
     * Unchecked cast to whatever type the caller expects; data of any other type fails with
     * ClassCastException at the call site.
     */
    private <T extends ListItem> T getBook() {
        return (T) getAdvPos().getData();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDestroy() {

    }
}
