/*
 * Renders one row of an upload list whose data is either a Book or a BookSummary, showing title,
 * author, cover and upload status. onBindItem sets the status views and loads the cover;
 * onRefreshView only redoes the status, so progress updates do not reload the image. The item's
 * UploadOptions state drives the status: a retryable flag, a bit-mask mode that shows or hides
 * each status view, a loading flag for the check icon and a code used as the progress value. Taps
 * on the send button go back through the item's state-change listener with the row position.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import app.api.ApiClient;
import app.bookmodel.BookSummary;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

public class UserUploadItemHolder extends AdapterViewHolder<ListItem, UploadOptions> implements View.OnClickListener {

    private final String tag = UserUploadItemHolder.class.getSimpleName();

    ImageView coverView;

    TextView titleView;

    TextView authorView;

    ImageView checkView;

    ProgressBar progressBar;

    TextView errorView;

    TextView maxSizeView;

    ImageView sendView;

    TextView dividerView;

    /**
     * Original divider background captured in onInitViews so refreshStatus can restore it after
     * replacing it with plain white.
     */
    private Drawable dividerBackground;

    /**
     * Any non-zero value takes the type-based branches in loadCover; only 0 loads a network cover.
     */
    private int coverMode=0;/// 封面模式 0 网络封面 1 最终映象封面

    public UserUploadItemHolder(View inflateView, Context context,int coverMode)
    {
        super(inflateView, context);
        this.coverMode=coverMode;
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onInitViews(View convertView)
    {
        coverView = (ImageView) find(R.id.item_user_upload_list_iv);
        titleView = (TextView) find(R.id.item_user_upload_list_title);
        authorView = (TextView) find(R.id.item_user_upload_list_author);
        checkView = (ImageView) find(R.id.item_user_upload_list_check_img);
        progressBar = (ProgressBar) find(R.id.item_user_upload_list_progressBar);
        errorView = (TextView) find(R.id.item_user_upload_list_err_tips);
        maxSizeView = (TextView) find(R.id.item_user_upload_list_file_max_msg);
        dividerView = (TextView) find(R.id.item_user_upload_list_divider);
        dividerBackground = dividerView.getBackground();

        sendView = (ImageView) find(R.id.item_user_upload_list_send_book);

        sendView.setOnClickListener(this);
    }

    @Override
    protected void onBindItem()
    {
        refreshStatus();

        loadCover();
    }

    @Override
    protected void onRefreshView()
    {
        refreshStatus();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onDestroy()
    {
        onRecycleItem();
        coverView = null;
        titleView = null;
    }

    private void refreshStatus()
    {
        // Requires a non-null state; a hidden item's divider is painted plain white, a visible one
        // gets the captured background back.
        if(!getItem().getState().getVisible())
        {
            dividerView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        else
        {
            dividerView.setBackgroundDrawable(dividerBackground);
        }
        ListItem listItem = getItem().getData();

        // Any data that is not a Book is cast to BookSummary, so the item must hold one of the two
        // types.
        String bookTitle = (listItem instanceof Book)?((Book) listItem).getBookTitle() : ((BookSummary)listItem).getTitle();
        String bookAuthor=(listItem instanceof Book)?((Book) listItem).getBookAuthor() : ((BookSummary)listItem).getAuthor();
        // Starts with the anonymous label, replaced only when the author has non-whitespace text;
        // for example null or "  " keeps 作者:匿名.
        StringBuilder sb=new StringBuilder("作者:匿名");
        if (bookAuthor!=null&&bookAuthor.trim().length()>0)
        {
            sb.setLength(0);
            sb.append("作者:");
            sb.append(bookAuthor);
        }
        // Drops everything from the last dot, e.g. "notes.v2.txt" becomes "notes.v2"; a title
        // without a dot is shown whole.
        if (StringUtil.isNotEmpty(bookTitle) && bookTitle.contains("."))
        {
            bookTitle = bookTitle.substring(0, bookTitle.lastIndexOf("."));
        }
        titleView.setText(bookTitle);

        authorView.setText(sb.toString());

        UploadOptions uploadOptions=getItem().getState();
        // A non-retryable item shows only the size-limit message and returns early, so the mode
        // flags, check icon and progress below are not applied and the send button keeps its
        // current visibility.
        if(!uploadOptions.getRetryable()){
            progressBar.setVisibility(View.GONE);
            checkView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            maxSizeView.setVisibility(View.VISIBLE);
            return;
        }

        maxSizeView.setVisibility(View.GONE);
        checkView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        // Each flag controls one view independently: SMALL the check icon, MEDIUM the progress
        // bar, LARGE the error text, XLARGE the send button. For example FLAG_SMALL|FLAG_MEDIUM
        // shows the check icon and progress bar and hides the error text and send button.
        if((uploadOptions.getMode() & UploadOptions.FLAG_SMALL)==UploadOptions.FLAG_SMALL){
            checkView.setVisibility(View.VISIBLE);
        }else {
            checkView.setVisibility(View.GONE);
        }

        if((uploadOptions.getMode()& UploadOptions.FLAG_MEDIUM)==UploadOptions.FLAG_MEDIUM){
            progressBar.setVisibility(View.VISIBLE);
        }else {
            progressBar.setVisibility(View.GONE);
        }

        if((uploadOptions.getMode()&UploadOptions.FLAG_LARGE)==UploadOptions.FLAG_LARGE){
            errorView.setVisibility(View.VISIBLE);
            // The message is only rewritten while LARGE is set; otherwise the old text stays in
            // the hidden view.
            errorView.setText(uploadOptions.getErrorMessage());
        }else {
            errorView.setVisibility(View.GONE);
        }

        if((uploadOptions.getMode()&UploadOptions.FLAG_XLARGE)==UploadOptions.FLAG_XLARGE){
            sendView.setVisibility(View.VISIBLE);
        }else {
            sendView.setVisibility(View.GONE);
        }

        // The loading flag picks the checked or unchecked icon whether or not the icon is visible.
        if(getItem().getState().getLoading()){
            checkView.setImageResource(R.drawable.cb_checked);
        }else {
            checkView.setImageResource(R.drawable.cb_normal);
        }

        int progress=uploadOptions.getCode();

        progressBar.setProgress(progress);

    }

    /**
     * Chooses a cover by data type and cover mode; network covers and unrecognised types go
     * through ImageLoaderUtil, the rest set a bundled drawable.
     */
    private void loadCover(){
        ListItem bookData=getItem().getData();
        if (bookData instanceof Book)
        {
            Book book=null;
            String coverURL = "";
            book=(Book)bookData;
            coverURL = book.getBookCoverURL();
            if(this.coverMode==0) //封面模式=网络封图
            {
                // Set first, so the default stays when the cover URL is null or blank and shows
                // until the loader replaces it.
                coverView.setImageResource(R.drawable.ic_book_default);
                if (coverURL != null && coverURL.trim().length() != 0)
                {
                    String curl=null;
                    try
                    {
                        // If building the generic URL throws, curl stays null and the loader is
                        // still called with null.
                        curl=book.getGenericBookCoverURL();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    ImageLoaderUtil.displayBookCover(curl, book, coverView);
                }
            }
            else//封面模式=最终映象封面
            {
                // PDF and PDFV2 share an icon, UNKNOW gets the default, and any other type loads
                // the generic cover URL.
                Book.BookType bt=book.getBookType();
                if(bt== Book.BookType.PDF||bt== Book.BookType.PDFV2)
                {
                    coverView.setImageResource(R.drawable.cover_default_pdf);
                }
                else if(bt== Book.BookType.EPUB)
                {
                    coverView.setImageResource(R.drawable.cover_default_epub);
                }
                else if(bt== Book.BookType.TXT)
                {
                    coverView.setImageResource(R.drawable.cover_default_txt);
                }
                else if(bt== Book.BookType.UNKNOW)
                {
                    coverView.setImageResource(R.drawable.ic_book_default);
                }
                else
                {
                    try
                    {
                        ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(),book, coverView);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        else
        {
            BookSummary bookSummary=(BookSummary)bookData;
            if(this.coverMode==0) //封面模式=网络封图
            {
                coverView.setImageResource(R.drawable.ic_book_default);
                String bookImg=bookSummary.getImg();
                // Paths not starting with "http" are turned into full URLs through ApiClient;
                // getImg() must not be null here.
                bookImg = bookImg.startsWith("http") ? bookImg : ApiClient.toGoodBooksUrl(bookImg);
                ImageLoaderUtil.displayBookSummaryImage(bookImg, bookSummary, coverView);
            }
            else
            {
                // The lower-cased title's extension picks the icon, e.g. "Guide.PDF" matches .pdf;
                // other titles load the summary image after the default is set.
                String tolink=bookSummary.getTitle().toLowerCase();
                if(tolink.endsWith(".pdf")||tolink.endsWith(".pdfv2"))
                {
                    coverView.setImageResource(R.drawable.cover_default_pdf);
                }
                else if(tolink.endsWith(".epub"))
                {
                    coverView.setImageResource(R.drawable.cover_default_epub);
                }
                else if(tolink.endsWith(".txt"))
                {
                    coverView.setImageResource(R.drawable.cover_default_txt);
                }
                else
                {
                    coverView.setImageResource(R.drawable.ic_book_default);
                    try
                    {
                        // An exception while building the URL, such as a null image path, is
                        // printed and leaves the default icon set above.
                        ImageLoaderUtil.displayBookSummaryImage(bookSummary.getImg().startsWith("http") ? bookSummary.getImg() : ApiClient.toGoodBooksUrl(bookSummary.getImg()), bookSummary, coverView);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the send button is handled; the listener receives the holder's item, the tapped
        // view and the row position, and nothing happens without a listener.
        if(v==sendView){
            if(getItem().getOnAdapterItemStateChangeListener()!=null){
                getItem().getOnAdapterItemStateChangeListener().onStateChanged(getItem(),v,getPosIndex());
            }
        }
    }
}
