/*
 * Binds one bookshelf cell whose data may be a Book, a BookGroup or an Advert. onBindItem fills
 * text, badges and selection state through bindItemData and then picks a cover in bindCover, while
 * onRefreshView redoes only the text part. Covers and group summaries come from background tasks.
 * Their callbacks first check that the holder still shows the item they were started for, because
 * it may have been rebound in the meantime. The bitmap those tasks put on screen is held in
 * coverBitmap and recycled when it is replaced, when loading fails, or when the item is recycled.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Advert;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookInfo2;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.task.BookTitleSummaryTask;
import com.pelverix.task.GroupCoverTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.yc.mxxs.R;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import app.download.CoverLoadTask;

import java.io.File;
import java.util.Locale;

public class BookShelfItemHolder extends ItemViewHolderV3 {
    /**
     * Bitmap owned by this holder from the last accepted task result. Images set from resources or
     * through the image loader are not tracked here.
     */
    private Bitmap coverBitmap;
    ImageView coverView;
    /**
     * Shared by every instance and set once, on first construction, to 1dp in pixels for that
     * context.
     */
    private static int lineWidthPx=0;
    /**
     * Target width in pixels, passed to the group cover task and the book cover task.
     */
    private final int coverWidth;
    private ImageView checkedView;
    private  View editBgFlagView;
    private  View lastReadView;
    private AppCompatTextView titleView;
    private AppCompatTextView authorView;
    private AppCompatTextView readRecordView;
    private TextView updateCountView;
    private View tingFlagView;
    private View updateFlagLayout;
    public BookShelfItemHolder(View itemView, Context context, int coverWidth) {
        super(itemView, context);
        this.coverWidth = coverWidth;
        if (lineWidthPx == 0){
            lineWidthPx = DensityUtil.dip2px(context,1.0f);
        }
    }

    @Override
    protected void onInitViews(View itemView) {
        coverView = (ImageView) find(R.id.item_book_shelf_iv);
        checkedView = (ImageView) find(R.id.item_book_shelf_checked);

        titleView = (AppCompatTextView) find(R.id.item_book_shelf_title_and_author);
        updateFlagLayout = find(R.id.item_book_shelf_update_flag_layout);
        updateCountView = (TextView)find(R.id.item_book_shelf_update_flag_count);
        lastReadTagView = (ImageView)find(R.id.item_book_shelf_last_read_tag_tv);
        editBgFlagView = find(R.id.item_book_shelf_edit_bg_flag_tv);
        tingFlagView = find(R.id.item_book_shelf_flag_ting_tv);
        lastReadView = find(R.id.item_book_shelf_tv_last_read);
        authorView = (AppCompatTextView) find(R.id.item_book_shelf_title_and_author_a);
        readRecordView = (AppCompatTextView) find(R.id.item_book_shelf_read_record_tv);
        arrowView = (AppCompatImageView) find(R.id.item_book_shelf_arrow_right_iv);
    }

    private ImageView lastReadTagView;
    private AppCompatImageView arrowView;
    @Override
    protected void onBindItem() {
        if(getItem() == null){return;}
        // Text and cover are bound in separate try blocks, so an exception while binding text
        // still lets the cover load. Either failure is only logged.
        try {
            bindItemData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Logger.e(tag,"====================start===================");
            bindCover();
            Logger.e(tag,"====================end===================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRecycleItem() {
        try {
            // The view is cleared first so it never holds a bitmap that has just been recycled.
            coverView.setImageBitmap(null);
            recycleBitmap(coverBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRefreshView() {
        // Only text and state are rebound; the cover and any running cover task are left alone.
        if(getItem() == null){return;}
        try {
            bindItemData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String tag = BookShelfItemHolder.class.getSimpleName();

    /**
     * Resets the optional badges and the cover's visibility, then fills text for a Book or a
     * BookGroup. Other data types, such as Advert, get only this reset. bindStateViews may turn
     * the last-read markers back on, so it must run after these reset lines.
     */
    private void bindItemData(){
        lastReadView.setVisibility(View.GONE);
        lastReadTagView.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        updateFlagLayout.setVisibility(View.GONE);
        if(getItem().getData() instanceof Book){
            bindStateViews();
            Book book = getItemData();

            // The update badge appears only when chapter info and stored extra info both exist and
            // the new count is larger. For example, 12 new against 9 stored shows "3", while 120
            // against 15 gives 105, which shows "..." because counts of 100 or more are shortened.
            // Any missing piece leaves the badge hidden by the reset above.
            if (BookShelfFragment.needsChapterUpdate(book)) {
                BookInfo2 bookInfo2 = BookShelfFragment.getUpdateInfo(book.getBookID());
                if (bookInfo2 != null) {
                    BookUpdateInfo updateInfo = UpdateExtraInfoDao.getBookExtraInfo(book.getBookID());
                    if (updateInfo != null) {
                        int updateCount = bookInfo2.getLastChapterCount() - updateInfo.getChapterCount();
                        Logger.e("TAG_CHAPTER_UPDATE", "newCount=" + bookInfo2.getLastChapterCount() + ",oldCount=" + updateInfo.getChapterCount() + ",updateCount=" + updateCount);
                        if (updateCount > 0) {
                            String updateCountText = String.valueOf(updateCount);
                            if (updateCount >= 100) updateCountText = "...";
                            updateCountView.setText(updateCountText);
                            updateFlagLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                updateFlagLayout.setVisibility(View.GONE);
            }

            // Cleanup removes the four file extensions wherever they occur, turns each backslash
            // into '#', and keeps only the text after the last '#'. So "dir", a backslash, then
            // "My Book.txt" becomes "My Book", and a '#' already in the title cuts it the same
            // way. If a step throws, the title keeps the value reached so far, starting from
            // empty.
            String bookTitle = "";
            try {
                bookTitle = StringUtil.replaceTrim_R_N(book.getBookTitle())
                        .replace(".epub", "")
                        .replace(".txt", "")
                        .replace(".pdf", "")
                        .replace(".umd", "");
                bookTitle = bookTitle.replace("\\", "#");
                if (StringUtil.isNotEmpty(bookTitle) && bookTitle.contains("#")) {
                    bookTitle = bookTitle.substring(bookTitle.lastIndexOf("#") + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            titleView.setText(bookTitle);
            authorView.setText(book.getBookAuthor());
            float readProgress = 0.0f;
            // The read record may be absent; a failed lookup leaves progress at 0, shown as
            // 已读:0.0%.
            try {
                readProgress = ReadRecordAllListLoadTask.getReadRecord(book.getBookID()).getProgressOfAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Formatted to one decimal in the device locale, so 12.345 shows as 12.3, with a comma
            // separator in locales that use one.
            String readProgressValue = String.format(Locale.getDefault(),"%.1f",readProgress);
            readRecordView.setText("已读:" + readProgressValue + "%");
            // The DEFAULT id marks a placeholder cell that bindCover gives its own drawable. All
            // views except the cover and author are hidden. The early return also skips the later
            // line that makes the title visible, so the title stays hidden.
            if ("DEFAULT".equals(book.getBookID())) {
                checkedView.setVisibility(View.GONE);
                titleView.setText("");
                titleView.setVisibility(View.GONE);
                readRecordView.setText("");
                readRecordView.setVisibility(View.GONE);
                editBgFlagView.setVisibility(View.GONE);
                tingFlagView.setVisibility(View.GONE);
                return;
            }
            //显示听 Tag
            if(book.isMp3Book()){
                if(tingFlagView.getVisibility() != View.VISIBLE){
                    tingFlagView.setVisibility(View.VISIBLE);
                }
            }else{
                if(tingFlagView.getVisibility() != View.GONE){
                    tingFlagView.setVisibility(View.GONE);
                }
            }

        }else if(getItem().getData() instanceof BookGroup){
            // For a group, the author line shows the book count, and loadGroupInfo fills the
            // record line later.
            BookGroup bookGroup = getItemData();
            bindStateViews();

            titleView.setText(bookGroup.getGroupName());
            authorView.setText(String.format(Locale.getDefault(),"共%d本",bookGroup.getBookCount()));
            loadGroupInfo(bookGroup);

            if(tingFlagView.getVisibility() != View.GONE){
                tingFlagView.setVisibility(View.GONE);
            }
        }
        // Brings back a title hidden by an earlier DEFAULT bind of this reused view.
        if(titleView.getVisibility()!=View.VISIBLE)
            titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches a text summary for the group in the background. The result is written only if the
     * holder still shows a group with the same id, so a late result for a previous item is
     * dropped.
     */
    private void loadGroupInfo(final BookGroup bookGroup){

        new BookTitleSummaryTask(getMyContext(),bookGroup.getGroupId())
        {
            @Override
            protected void onSuccess(String s) throws Exception {
                super.onSuccess(s);
                ListItem listItem = getItemData();
                if(listItem instanceof BookGroup){
                    if(((BookGroup)listItem).getGroupId()==getGroupId()){
                        readRecordView.setText(s);
                    }
                }

            }
        }.execute();
    }

    /**
     * Shows edit-mode and last-read markers from the item's SelectionState. No state, or a group,
     * hides the check box and the edit background. Selected means edit mode: check box and edit
     * background on, last-read markers off. Otherwise, a book whose id matches the saved last-read
     * id (ignoring case) gets lastReadView. Failing that, a book with source "7" and no read
     * record gets lastReadTagView. The checked flag then picks the check box image, even while the
     * box is hidden.
     */
    private void bindStateViews(){
        SelectionState selectionState = (SelectionState) getItem().getState();
        if(selectionState == null){
            checkedView.setVisibility(View.GONE);
            editBgFlagView.setVisibility(View.GONE);
            return;
        }
        if(getItem().getData() instanceof BookGroup){
            checkedView.setVisibility(View.GONE);
            editBgFlagView.setVisibility(View.GONE);
            return;
        }
        if(selectionState.getSelected()) {
            if(checkedView.getVisibility()!=View.VISIBLE) {
                checkedView.setVisibility(View.VISIBLE);
            }
            lastReadView.setVisibility(View.GONE);
            lastReadTagView.setVisibility(View.GONE);
            editBgFlagView.setVisibility(View.VISIBLE);

        }else{
            editBgFlagView.setVisibility(View.GONE);
            checkedView.setVisibility(View.GONE);
            Object object = getItem().getData();
            if(object instanceof Book)
            {
                Book book = (Book)object;
                String bookId = book.getBookID();
                //显示最近阅读Tag
                String latelyReadBookId =  AppPreferences.getLastReadBookId();
                if(StringUtil.isNotEmpty(latelyReadBookId)&&latelyReadBookId.equalsIgnoreCase(bookId)){
                    lastReadView.setVisibility(View.VISIBLE);
                }else{
                    //显示最近阅读Tag
                    if("7".equals(book.getFromSource())){
                        // When a read record exists, the tag keeps the GONE that bindItemData set
                        // before this call.
                        if(ReadRecordAllListLoadTask.getReadRecord(book.getBookID()) == null){
                            lastReadTagView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        lastReadTagView.setVisibility(View.GONE);
                    }
                    lastReadView.setVisibility(View.GONE);
                }
            }else{
                lastReadView.setVisibility(View.GONE);
                lastReadTagView.setVisibility(View.GONE);
            }
        }
        if(   selectionState.getChecked()){
            checkedView.setImageResource(R.drawable.cb_book_shlef_checked);
        }else{
            checkedView.setImageResource(R.drawable.cb_book_shlef_normal);
        }
    }

    /**
     * Chooses the cover source by data type. A downloaded or online book is loaded from the
     * network. Any other book tries its local cover file, then its cache file, and finally a
     * default drawable chosen by type. The arrow is hidden first and shown again only for groups.
     */
    private void bindCover(){
        arrowView.setVisibility(View.GONE);
        if (getItem().getData() instanceof Book) {
            Book book = getItemData();
            if ("DEFAULT".equals(book.getBookID())) {
                coverView.setBackgroundResource(0);
                coverView.setImageResource(R.drawable.bookshelf__add_book_view_bg);
                Logger.e(tag, "bindImage(), default book");
            } else {
                String filePath = PathUtil.getCoverPath(book);
                // Downloaded and online books never fall back to the local files; an empty URL
                // gives the generic default image.
                if(book.isDownloadBook()||book.getBookType() == Book.BookType.ONLINE) {
                    String coverURL = book.getGenericBookCoverURL();
                    if (StringUtil.isNotEmpty(coverURL)) {
                        Logger.e(tag, "bindImage(), 开始加载网络路径：" + coverURL);
                        ImageLoaderUtil.displayBookCover(coverURL, book, coverView);
                    } else {
                        Logger.e(tag, "bindImage(), 无路径~");
                        coverView.setImageResource(R.drawable.ic_book_default);
                    }
                }else {
                    File localFile = new File(filePath);
                    if (localFile.exists() && localFile.length() > 0) {
                        Logger.e(tag, "bindImage(), 文件已存在，filePath1=" + filePath);
                        // The cover file exists with data, so it is loaded with an empty URL and
                        // its own path as the save path.
                        loadBookCover(book.getBookID(), "", filePath);
                    } else {
                        String filePath2 = PathUtil.getBookCachePath(book);
                        localFile = new File(filePath2);
                        if (localFile.exists() && localFile.length() > 0) {
                            Logger.e(tag, "bindImage(), 文件已存在，filePath2=" + filePath2);
                            // The cache file is passed as a file: URL, with the cover path as the
                            // save path.
                            loadBookCover(book.getBookID(), "file:" + localFile.getAbsolutePath(), filePath);
                        } else {
                            // Every type branch ends in setDefaultCover; they differ only in the
                            // log line.
                            if (book.getBookType() == Book.BookType.TXT || book.getBookType() == Book.BookType.PDF || book.getBookType() == Book.BookType.EBK2 || book.getBookType() == Book.BookType.UMD) {
                                Logger.e(tag, "bindImage(), TXT or PDF or EBK2");
                                setDefaultCover(book);
                            } else if (book.getBookType() == Book.BookType.EPUB) {
                                Logger.e(tag, "bindImage(), EPUB");
                                setDefaultCover(book);
                            } else {
                                Logger.e(tag, "bindImage(), other");
                                setDefaultCover(book);
                            }
                        }
                    }
                }
            }
        } else if (getItem().getData() instanceof BookGroup) {
            // Groups show the folder image at once, and loadFolderCover may replace it with a
            // built cover later.
            arrowView.setVisibility(View.VISIBLE);
            coverView.setBackgroundResource(0);
            coverView.setImageResource(R.drawable.bookfolder);
            BookGroup bookGroup = getItemData();

            try {
                Logger.e(tag, "bindImage(), 目录");
                loadFolderCover(bookGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getItem().getData() instanceof Advert) {
            Advert advert = getItemData();
            if (advert.getImgResId() > 0) {
                Logger.e(tag, "bindImage(), 加载广告图片：本地资源");
                coverView.setImageResource(advert.getImgResId());
            } else {
                String newPath = advert.getCoverUrl();
                // A cached advert image whose last modification is at least 4 hours old (4 × 60 ×
                // 60 × 1000 = 14,400,000 ms) is deleted before display. A younger file is kept.
                String filePath = PathUtil.getAdvCachePath(advert);
                File oldF = new File(filePath);
                if (oldF.exists()) {
                    long lastModify = oldF.lastModified();
                    long nowTime = System.currentTimeMillis();
                    long range = 4 * 60 * 60 * 1000;
                    long distance = nowTime - lastModify;
                    if (distance >= range) {
                        oldF.delete();
                    }
                }
                Logger.e(tag, "bindImage(), 加载广告图片：" + newPath);
                ImageLoaderUtil.displayAdImage(newPath, advert, coverView);
            }
        }
    }

    /**
     * Picks a placeholder drawable by book type. PDF and PDFV2 share one, and any type not listed
     * gets the folder image.
     */
    private void setDefaultCover(Book book) {
        if ("DEFAULT".equals(book.getBookID())) {
            coverView.setImageResource(R.drawable.bookshelf__add_book_view_bg);
        } else if (book.getBookType() == Book.BookType.TXT) {
            coverView.setImageResource(R.drawable.cover_default_txt);
        } else if (book.getBookType() == Book.BookType.EPUB) {
            coverView.setImageResource(R.drawable.cover_default_epub);
        } else if (book.getBookType() == Book.BookType.PDF) {
            coverView.setImageResource(R.drawable.cover_default_pdf);
        } else if (book.getBookType() == Book.BookType.PDFV2) {
            coverView.setImageResource(R.drawable.cover_default_pdf);
        } else if (book.getBookType() == Book.BookType.ONLINE) {
            coverView.setImageResource(R.drawable.ic_book_default);
        } else if (book.getBookType() == Book.BookType.EBK2) {
            coverView.setImageResource(R.drawable.cover_default_ebk2);
        } else if (book.getBookType() == Book.BookType.UMD) {
            coverView.setImageResource(R.drawable.cover_default_umd);
        } else {
            coverView.setImageResource(R.drawable.bookfolder);
        }
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to. Callers check the data
     * type first, since a wrong target type fails with ClassCastException at the assignment.
     */
    private <T extends ListItem>T getItemData(){
        return (T) getItem().getData();
    }

    /**
     * Skips null and already recycled bitmaps, so a second call on the same bitmap does nothing.
     */
    private void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * The group cover is built asynchronously at coverWidth. The result is applied only if the
     * holder still shows the same group; otherwise the loaded bitmap is released and the current
     * cover is left as it is.
     */
    private void loadFolderCover(BookGroup bookGroup){
        if(bookGroup==null)
            return;
        new GroupCoverTask(getMyContext(),bookGroup.getGroupId(),coverWidth)
        {
            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                super.onSuccess(bitmap);
                boolean result = false;
                Object object = getItemData();
                if(object instanceof BookGroup){
                    if(((BookGroup)object).getGroupId()==this.getGroupId()){
                        result = true;
                    }
                }

                if(result){
                    coverView.setImageBitmap(bitmap);
                    // The new bitmap goes on screen before the old one is recycled, so the view
                    // never draws a recycled bitmap.
                    if(coverBitmap!=null){
                        recycleBitmap(coverBitmap);
                    }
                    coverBitmap = bitmap;
                }else{
                    recycleBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Loads a local book cover in the background at coverWidth. uuid is the book id and is stored
     * on the task, so both callbacks can tell whether the holder still shows that book.
     */
    private void loadBookCover(String uuid, String url, String savePath) {
        CoverLoadTask task = new CoverLoadTask(getMyContext(), url, savePath) {
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                if (getItemData() instanceof Book) {
                    Book book = getItemData();
                    // Rebound to another book: the loaded bitmap is recycled and a placeholder is
                    // shown instead, unless a cover is already displayed.
                    if (!this.getUuid().equalsIgnoreCase(book.getBookID())) {
                        recycleBitmap(bitmap);
                        if (coverBitmap != null && !coverBitmap.isRecycled()) {
                            return;
                        }
                        if ("DEFAULT".equals(book.getBookID())) {
                            coverView.setImageResource(R.drawable.bookshelf__add_book_view_bg);
                        } else {
                            coverView.setImageResource(R.drawable.ic_book_default);
                        }

                        return;
                    }

                }
                // Advert results are matched by cover URL instead of id; a mismatch drops the
                // bitmap.
                if (getItemData() instanceof Advert) {
                    Advert advert = getItemData();
                    if (!this.getUuid().equalsIgnoreCase(advert.getCoverUrl())) {
                        recycleBitmap(bitmap);
                        return;
                    }

                }
                // A group now occupies the cell, so the book bitmap is not kept and the group's
                // cover is left as it is.
                if (getItemData() instanceof BookGroup) {
                    recycleBitmap(bitmap);
                    return;
                }
                // Reached for the same book, a matching advert, or any other data type. The result
                // becomes the owned bitmap, and the previous one is recycled after the swap.
                coverView.setImageBitmap(bitmap);
                if (coverBitmap != null) {
                    recycleBitmap(coverBitmap);
                }
                coverBitmap = bitmap;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
                Logger.e(tag, "this.url=" + getUrl() + ",savePath=" + getSavePath() + ",book coverImage load Exception:", e);
                // Errors for an item the holder no longer shows are ignored, so a late failure
                // cannot wipe another item's cover.
                Object current = BookShelfItemHolder.this.getItem().getData();
                if (!(current instanceof Book) || !this.getUuid().equalsIgnoreCase(((Book) current).getBookID())) {
                    return;
                }
                // The owned bitmap is removed from the view before it is recycled, then a default
                // cover for the book's type is shown.
                if (coverBitmap != null) {
                    coverView.setImageBitmap(null);
                    recycleBitmap(coverBitmap);
                }
                if (BookShelfItemHolder.this.getItem().getData() instanceof Book) {
                    Book book = (Book) BookShelfItemHolder.this.getItem().getData();
                    setDefaultCover(book);
                } else {
                    coverView.setImageResource(R.drawable.bookfolder);
                }

            }
        };
        // uuid and width are set before execute so the running task and its callbacks can use
        // them.
        task.setUuid(uuid);
        task.setImageWidth(coverWidth);
        task.execute();
    }
}
