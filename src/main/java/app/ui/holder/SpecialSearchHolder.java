/*
 * Binds a search-suggestion row from one of several data types: Book, BookSummary, BookGroup,
 * SearchKeyword or BookSummary2. For each type it sets the title, the author, the visibility of
 * the arrow and add button, and a matching cover. Book covers come from a cached file, a local
 * cover file or a server URL, loaded by an asynchronous CoverLoadTask. Group covers come from a
 * BookFolderCoverTask, and the other covers from ImageLoaderUtil. Both task types check, when they
 * finish, that the holder still shows the same item before using the bitmap. currentBitmap tracks
 * the bitmap this holder owns, and it is recycled when a new one replaces it and again in
 * releaseResources.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Advert;
import com.pelverix.model.Book;
import com.pelverix.model.Book.BookType;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.DividerItem;
import com.pelverix.model.SearchKeyword;
import com.pelverix.task.BookFolderCoverTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.yc.mxxs.R;

import java.io.File;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import app.download.CoverLoadTask;
import commonutil.DensityUtil;
import commonutil.StringUtil;

public class SpecialSearchHolder extends AdvBaseView {

    private ImageView coverView;
    private TextView titleView;
    private View arrowView;
    private TextView authorView;
    private ImageView addButton;
    private View dividerView;

    /**
     * Holds only bitmaps applied by the two cover tasks. Images set through setImageResource or
     * ImageLoaderUtil never pass through it.
     */
    private Bitmap currentBitmap;

    public SpecialSearchHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        coverView = (ImageView) findViewById(R.id.item_special_search_lenovo_book_icon);
        titleView = (TextView) findViewById(R.id.item_special_search_lenovo_title);
        arrowView = (View) findViewById(R.id.item_special_search_lenovo_book_arrow);
        authorView = (TextView) findViewById(R.id.item_special_search_lenovo_book_author);
        addButton = (ImageView) findViewById(R.id.item_special_search_lenovo_book_add);
        dividerView=(View)findViewById(R.id.item_special_search_divider);
    }

    @Override
    protected void renderAdv() {
        Object data = getAdvPos().getData();
        // Each branch sets its own visibility for the arrow, author and add button. The
        // SearchKeyword branch sets no visibility and loads no cover, so those views keep the
        // state of the previous binding.
        if(data instanceof  Book){
            arrowView.setVisibility(View.GONE);
            authorView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            Book itemData = (Book) data;
            titleView.setText(itemData.getBookTitle());
            authorView.setText(itemData.getBookAuthor());
            loadCover();
        }else if(data instanceof BookSummary){
            arrowView.setVisibility(View.GONE);
            authorView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            BookSummary itemData = (BookSummary) data;
            titleView.setText(itemData.getTitle());
            authorView.setText(itemData.getAuthor());
            loadCover();
        } else if(data instanceof BookGroup){
            arrowView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            authorView.setVisibility(View.GONE);
            BookGroup bookGroup = ( BookGroup) data;
            titleView.setText(bookGroup.getGroupName());
            loadCover();
        }else if(data instanceof SearchKeyword){
            SearchKeyword searchKeyword=(SearchKeyword)data;
            titleView.setText(searchKeyword.getStr());
        }else if(data instanceof BookSummary2){
            authorView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            BookSummary2 itemData = (BookSummary2) data;
            titleView.setText(itemData.getBookTitle());
            loadCover();
        }

        // The divider shows only for DividerItem data. Layouts without a divider view skip this
        // step.
        if (dividerView != null) {
            if (data instanceof DividerItem) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }
        }
        // This runs after the visibility changes above, because updateAddButton acts only when the
        // add button is currently visible.
        updateAddButton();
    }

    @Override
    protected void resetAdv() {
        updateAddButton();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {
        // Recycles the last bitmap applied by a cover task, if there is one and it is not already
        // recycled.
        recycleBitmap(currentBitmap);
    }

    /**
     * Rebinds the click handler and the added/not-added look of the add button. A hidden button is
     * left alone. When getAdvPos().getState() is null, the drawables keep whatever the previous binding
     * set.
     */
    private void updateAddButton() {
        if (addButton != null && addButton.getVisibility() == View.VISIBLE) {
            // The listener is set again on every bind. It passes the clicked view and
            // getPosition() at click time to getAdvPos().onItemClick.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdvPos().onItemClick(v, getPosition());
                }
            });
            // The state is cast to ToggleStateHolder, so a state of any other type throws
            // ClassCastException. getEnabled() true selects the "added" background and icon.
            ToggleStateHolder tag = (ToggleStateHolder) getAdvPos().getState();
            if (tag != null) {
                boolean hasAdd = tag.getEnabled();
                if (hasAdd) {
                    addButton.setBackgroundResource(R.drawable.sh_new_special_added_btn);
                    addButton.setImageResource(R.drawable.ic_special_added);
                } else {
                    addButton.setBackgroundResource(R.drawable.sh_new_special_btn);
                    addButton.setImageResource(R.drawable.ic_add_cross);
                }
            }
        }
    }

    private void loadCover() {
        // A Book cover is tried in a fixed order: the cache file, then the local cover file, then
        // the server URL for downloaded or ONLINE books, then a default that depends on the book
        // type. A file of zero length counts as missing.
        if (getAdvPos().getData() instanceof Book) {
            Book bookItem = (Book) ((getAdvPos().getData()));
            String savePath = PathUtil.getBookCachePath(bookItem);
            File sdcardCoverFile = new File(savePath);
            // 从sdcard加载
            if (sdcardCoverFile.exists() && sdcardCoverFile.length() > 0) {
                // The cached file exists, so the task gets an empty URL and only the cache path.
                loadCoverImage(bookItem.getBookID(), "", savePath);
                return;
            }
            File localCoverFile = new File(PathUtil.getCoverPath(bookItem));
            // local file
            if (localCoverFile.exists() && localCoverFile.length() > 0) {
                // The local file is passed as a "file:" URL. For example, /x/c.jpg becomes
                // file:/x/c.jpg, with the cache path still given as the save path.
                loadCoverImage(bookItem.getBookID(), "file:" + localCoverFile
                        .getAbsolutePath(), savePath);
                return;
            }

            // 服务端下载
            if (bookItem.isDownloadBook() || bookItem.getBookType() == BookType.ONLINE) {
                String downloadCover = bookItem
                        .getGenericBookCoverURL();
                // An empty server URL shows the default drawable, and no task starts.
                if (StringUtil.isNotEmpty(downloadCover)) {
                    loadCoverImage(bookItem.getBookID(), downloadCover, savePath);
                } else {
                    coverView.setImageResource(R.drawable.ic_book_default);
                }
                return;
            }
            // 本地导入
            if (bookItem.getBookType() == BookType.TXT) {
                setDefaultCover(bookItem);
            } else if (bookItem.getBookType() == BookType.PDF) {
                setDefaultCover(bookItem);
            } else if (bookItem.getBookType() == BookType.EPUB) {
                setDefaultCover(bookItem);
            } else
                setDefaultCover(bookItem);
        } else if (getAdvPos().getData() instanceof BookSummary) {
            BookSummary item = (BookSummary) getAdvPos().getData();
            String goodBooksUrl = item.getImg();
            if (StringUtil.isEmpty(goodBooksUrl)) {
                coverView.setImageResource(R.drawable.ic_book_default);
            } else {
                try {
                    ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(goodBooksUrl),
                            item, coverView);
                } catch (Exception e) {
                    coverView.setImageResource(R.drawable.ic_book_default);
                }
            }
        } else if (getAdvPos().getData() instanceof BookGroup) {
            // The folder drawable is shown first as a placeholder until the group task delivers a
            // bitmap. If starting the task throws, the exception is printed and the placeholder
            // stays.
            coverView.setImageResource(R.drawable.bookfolder);
            BookGroup bookGroup = ( BookGroup) getAdvPos().getData();
            try {
                loadGroupCover(bookGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getAdvPos().getData() instanceof BookSummary2) {
            BookSummary2 item = (BookSummary2) getAdvPos().getData();
            String goodBooksUrl = item.getBookCoverURL();
            if (StringUtil.isEmpty(goodBooksUrl)) {
                coverView.setImageResource(R.drawable.ic_book_default);
            } else {
                try {
                    String coverURL = ApiClient.toGoodBooksUrl(goodBooksUrl);
                    // The converted URL is passed for both of the first two arguments. The default
                    // drawable is given for the load to use.
                    ImageLoaderUtil.displayDefaultImage(coverURL, coverURL, coverView, R.drawable.ic_book_default);
                } catch (Exception e) {
                    coverView.setImageResource(R.drawable.ic_book_default);
                }
            }
        }

    }

    /**
     * 加载书籍封面
     */
    private void loadCoverImage(String uuid, String url, String savePath) {
        // The task is asynchronous, so the holder may be bound to other data by the time it
        // finishes. onSuccess therefore checks the result against the current value of
        // getAdvPos().getData().
        CoverLoadTask coverLoadTask = new CoverLoadTask(getContext(), url,
                savePath) {
            @Override
            protected void onSuccess(final Bitmap bitmap) throws Exception {
                // Read again at completion, because the holder may have been rebound while the
                // task ran.
                Object obj = getAdvPos().getData();
                boolean isBook = (obj instanceof Book);
                if (isBook) {
                    Book book = (Book) obj;
                    // For a Book, the task uuid must equal the current book id, ignoring case.
                    // Otherwise the bitmap is stale: it is recycled and the default is shown unless
                    // a cover is already displayed.
                    if (!this.getUuid().equalsIgnoreCase(book.getBookID())) {
                        recycleBitmap(bitmap);
                        if (currentBitmap == null || currentBitmap.isRecycled()) {
                            coverView.setImageResource(R.drawable.ic_book_default);
                        }
                        return;
                    }
                }
                // For Advert data, the bitmap is kept only when the task uuid equals the advert's
                // cover URL, ignoring case.
                if (obj instanceof Advert) {
                    Advert advert = (Advert) obj;
                    if (!this.getUuid().equalsIgnoreCase(advert.getCoverUrl())) {
                        recycleBitmap(bitmap);
                        return;
                    }
                }
                // These types set their covers through ImageLoaderUtil, so a late bitmap from this
                // task is recycled rather than shown.
                if (obj instanceof BookSummary || obj instanceof BookSummary2
                        || obj instanceof SearchKeyword) {
                    recycleBitmap(bitmap);
                    return;
                }
                // A BookGroup row never takes this bitmap; its own cover is left as it is.
                if (obj instanceof BookGroup) {
                    recycleBitmap(bitmap);
                    return;
                }
                // The new bitmap is set on the view before the old one is recycled, so the view
                // never draws a recycled bitmap.
                coverView.setImageBitmap(bitmap);
                if (null != currentBitmap) {
                    recycleBitmap(currentBitmap);
                }
                currentBitmap = bitmap;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                e.printStackTrace();
                Logger.error(tag, "this.url=" + getUrl() + ",savePath="
                                + getSavePath() + ",book coverImage load Exception:",
                        e);
                Object current = getAdvPos().getData();
                // A failure changes the cover only while the holder still shows the same book.
                // Otherwise the method returns after logging.
                if (!(current instanceof Book) || !this.getUuid().equalsIgnoreCase(((Book) current).getBookID())) {
                    return;
                }
                // The image is cleared before recycling. currentBitmap keeps its reference, and
                // later checks treat it as gone through isRecycled().
                if (null != currentBitmap) {
                    coverView.setImageBitmap(null);
                    recycleBitmap(currentBitmap);
                }

                Object book = getAdvPos().getData();
                if (book instanceof Book) {
                    setDefaultCover((Book) book);
                } else {
                    coverView.setImageResource(R.drawable.bookfolder);
                }
            }
        };
        // The uuid is the book id. onSuccess and onException compare it with the book currently
        // bound.
        coverLoadTask.setUuid(uuid);
        coverLoadTask.execute();

    }

    private void recycleBitmap(Bitmap b) {
        if (null != b && !b.isRecycled()) {
            b.recycle();
        }
    }

    /**
     * 加载书籍分组封面
     */
    private void loadGroupCover(final BookGroup bookGroup) {

        // A null group starts no task, so the folder placeholder stays.
        if (bookGroup == null) return;

        // The task receives the group id and a target size of 45dp converted to pixels.
        BookFolderCoverTask coverTask = new BookFolderCoverTask(
                getContext(), bookGroup.getGroupId()
                , DensityUtil.dip2px(getContext(), 45)
        ) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyBitmap((Bitmap) o);
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            /**
             * 设置Bitmap，并释放原bitmap占用的内存
             */
            protected void applyBitmap(final Bitmap bitmap) throws Exception {

                // The base task's success handling runs first, then the holder decides whether to
                // apply the bitmap.
                super.onSuccess(bitmap);

                Object object = getAdvPos().getData();
                boolean inconsistency = false;

                if (object instanceof BookGroup) {
                    BookGroup group = (BookGroup) object;
                    // 保证当前设置的bitmap对应的对象不变
                    if (group.getGroupId() == this.getGroupId()) {
                        coverView.setImageBitmap(bitmap);
                        if (currentBitmap != null) {
                            recycleBitmap(currentBitmap);
                        }
                        currentBitmap = bitmap;
                    } else {
                        inconsistency = true;
                    }
                } else {
                    inconsistency = true;
                }

                if (inconsistency) {
                    // 如果不相同，则释放bitmap资源
                    recycleBitmap(bitmap);
                }
            }
        };
        coverTask.execute();
    }

    private void setDefaultCover(final Book bookItem) {
        // The book id "DEFAULT" gets the add-book placeholder instead of a cover for its type.
        if ("DEFAULT".equals(bookItem.getBookID())) {
            coverView.setImageResource(R.drawable.bookshelf__add_book_view_bg);
            return;
        }
        if (bookItem.getBookType() == Book.BookType.TXT) {
            coverView.setImageResource(R.drawable.cover_default_txt);
        } else if (bookItem.getBookType() == Book.BookType.EPUB) {
            coverView.setImageResource(R.drawable.cover_default_epub);
        } else if (bookItem.getBookType() == Book.BookType.PDF) {
            coverView.setImageResource(R.drawable.cover_default_pdf);
        } else if (bookItem.getBookType() == Book.BookType.PDFV2) {
            coverView.setImageResource(R.drawable.cover_default_pdf);
        } else if (bookItem.getBookType() == Book.BookType.ONLINE) {
            coverView.setImageResource(R.drawable.ic_book_default);
        } else {
            coverView.setImageResource(R.drawable.bookfolder);
        }

    }
}
