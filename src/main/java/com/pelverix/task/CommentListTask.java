package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookReview;

import app.api.BookApi;

import commonutil.DateUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Never yields an empty list. A failed or empty fetch becomes a single placeholder review.
 */
public class CommentListTask extends BaseRoboAsyncTask {
    @Override
    public Object run() throws Exception {
        return loadComments();
    }

    @Inject
    BookApi bookApi;

    /**
     * Stays 0, so only the first page is ever requested.
     */
    private int pageNo=0;

    String bookId;

    public CommentListTask(Context context, String bookId)
    {
        super(context);
        this.bookId=bookId;
    }

    public List<BookReview> loadComments() throws Exception
    {
        List<BookReview> l=null;
        try{
            l=bookApi.getBookComments(bookId,pageNo);

        }catch (Exception e){
            e.printStackTrace();
        }
        if(l==null){
            l=new ArrayList<>();
        }
        if(l.size()==0){
            l.add(createDefaultComment());
        }
        return l;
    }

    private BookReview createDefaultComment(){
        BookReview b=new BookReview();
        b.setBookAuthor("书香用户");
        String[] ss=new String[]{"写的很好，推荐", "非常喜欢这本书", "感觉挺好的奥", "还不错，值得一看", "好书，给赞", "意犹未尽，受益匪浅"};
        // The bound 6 must match the array length or a phrase is skipped or the index overflows.
        String tt=ss[new Random().nextInt(6)];
        b.setBookComments(tt);
        b.setBookRating(9);
        b.setBookCommentsByUserID("书香用户");
        b.setBookCommentsDate(DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm"));
        return  b;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
