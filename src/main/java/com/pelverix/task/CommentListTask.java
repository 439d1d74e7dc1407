/*
 * Loads a book's reviews from BookApi. If the call fails or returns nothing, the result is a
 * one-item list with a generated placeholder review, so the result is never null or empty.
 */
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

public class CommentListTask extends BaseRoboAsyncTask {
    @Override
    public Object run() throws Exception {
        return loadComments();
    }

    @Inject
    BookApi bookApi;

    /**
     * Stays 0, so the request carries no topnum limit.
     */
    private int topNum=0;

    String bookId;

    public CommentListTask(Context context, String bookId)
    {
        super(context);
        this.bookId=bookId;
    }

    public List<BookReview> loadComments() throws Exception
    {
        List<BookReview> comments=null;
        try{
            // Exceptions from the API are printed and treated like a null reply, so they never
            // fail the task.
            comments=bookApi.getBookComments(bookId,topNum);

        }catch (Exception e){
            e.printStackTrace();
        }
        if(comments==null){
            comments=new ArrayList<>();
        }
        if(comments.size()==0){
            comments.add(createDefaultComment());
        }
        return comments;
    }

    /**
     * Builds the placeholder review: a fixed user label, one of six preset phrases picked at
     * random, rating 9, and the current time.
     */
    private BookReview createDefaultComment(){
        BookReview review=new BookReview();
        review.setBookAuthor("书香用户");
        String[] phrases=new String[]{"写的很好，推荐", "非常喜欢这本书", "感觉挺好的奥", "还不错，值得一看", "好书，给赞", "意犹未尽，受益匪浅"};
        // nextInt(6) yields 0 to 5, which covers the six phrases exactly. Changing the array
        // length needs a matching change to this bound.
        String phrase=phrases[new Random().nextInt(6)];
        review.setBookComments(phrase);
        review.setBookRating(9);
        review.setBookCommentsByUserID("书香用户");
        // The time uses minute precision, for example a time at 14:05 formats as "... 14:05".
        review.setBookCommentsDate(DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm"));
        return  review;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
