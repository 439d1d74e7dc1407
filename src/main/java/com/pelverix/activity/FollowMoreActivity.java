/*
 * Builds a list from the books ScanLocalBooksTask returns and opens a web page for the tapped one.
 * loadFollowBooks drops imported books, books with a temporary import path, and books whose URL
 * file name is empty or ends in .txt, .epub or .pdf, then adds one BookSummary2 per remaining
 * book. A click maps the list position past header views to that summary and opens its page in
 * WebViewActivity.
 */
package com.pelverix.activity;

import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookGroup;
import com.pelverix.model.Book;
import com.pelverix.model.BookSummary2;
import com.pelverix.task.ScanLocalBooksTask;
import com.pelverix.util.PathUtil;

import java.util.List;

import roboguice.inject.InjectView;

import app.data.UrlInfo;

public class FollowMoreActivity extends SupperActivity implements AdapterView.OnItemClickListener{

    @InjectView(R.id.act_follow_more_list)
    ListView listView;

    private SpecialBookSearchAdapter bookAdapter;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("我的关注");
    }

    public static Intent createIntent(Context context){
        Intent intent=new Intent(context,FollowMoreActivity.class);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_follow_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookAdapter=new SpecialBookSearchAdapter(this);

        listView.setAdapter(bookAdapter);
        listView.setOnItemClickListener(this);

        loadFollowBooks();

    }

    private void loadFollowBooks(){

        // The task is given a group with id -1 and an empty name.
        ScanLocalBooksTask task=new ScanLocalBooksTask(this,new BookGroup(-1,""),false,null,false){
            @Override
            protected void onSuccess(Object result) throws Exception {
                handleBooks((List<Book>) result);
            }

            protected void handleBooks(List<Book> t) throws Exception{
                // Base onSuccess runs first; a null or empty result leaves the list empty.
                super.onSuccess(t);
                if(t==null||t.size()==0){
                    return;
                }
                for (int i = 0; i < t.size(); i++) {
                    Book book = t.get(i);
                    // Skips imported books and books whose temporary import path is non-empty.
                    if(book.isImportedBook()||StringUtil.isNotEmpty(book.getTmpImportFilePath())){
                        continue;
                    }
                    // For example, a URL ending in 'Story.EPUB' gives 'story.epub' and is skipped
                    // below.
                    String bookName=StringUtil.toLowerCase(StringUtil.getFileName(book.getBookURL()));
                    if(bookName.isEmpty()){
                        continue;
                    }
                    if(bookName.endsWith(".txt")||bookName.endsWith(".epub")||bookName.endsWith(".pdf")){
                        continue;
                    }

                    BookSummary2 bookSummary2=new BookSummary2();
                    bookSummary2.setCartoon(book.isCartoonBook());
                    bookSummary2.setBookId(book.getBookID());
                    bookSummary2.setBookTitle(book.getBookTitle());
                    bookSummary2.setBookCoverURL(book.getBookCoverURL());

                    // The state is null, so each row carries only its summary.
                    bookAdapter.addItem(bookSummary2,null);
                }
                // One notify after the loop instead of one per row.
                bookAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }

        };
        task.execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions include header views, so they are subtracted; a tap on a header gives a
        // negative index and is ignored.
        int realIdx=position-listView.getHeaderViewsCount();

        if(realIdx<0){
            return;
        }

        Object itemObj = bookAdapter.getAdapterItem(realIdx).getData();
        if(itemObj instanceof BookSummary2){
            BookSummary2 bookSummary2=(BookSummary2)itemObj;

            // The page address is built by UrlInfo.makeCheckTokenUrl from a fixed community base
            // and the book id, and the web view is titled with the book title.
            String targetURL=UrlInfo.makeCheckTokenUrl("http://m.bookapp.example/client/community/home/", bookSummary2.getBookId());
            startActivity(WebViewActivity.createIntent(this, bookSummary2.getBookTitle(), targetURL, false));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(bookAdapter!=null){
            // Releases the adapter's resources when the screen is destroyed.
            bookAdapter.destroy();
        }
    }

}
