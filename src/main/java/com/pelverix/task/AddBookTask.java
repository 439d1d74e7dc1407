/*
 * Fetches a book's details from the remote API by id, marks it and saves it through BookDao, and
 * when adding to the shelf appends its id to a per-day JSON record file. addBook returns a status
 * text. setBookSource must be called before the task runs for the source to be stored, and
 * getAddedBook reads the saved book afterwards.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import app.stats.TimedCode;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import commonutil.DateUtil2;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class AddBookTask extends BaseRoboAsyncTask {

    @Inject
    BookApi service;

    @Inject
    BookDao bookDao;

    private String bookId;

    private boolean addToShelf;

    private Book addedBook;

    private TimedCode bookSource=null;

    @Override
    protected Object run() throws Exception {
        return addBook();
    }

    public AddBookTask(Context context,String bookId,boolean addToShelf) {
        super(context);
        this.bookId=bookId;
        this.addToShelf=addToShelf;
    }

    protected String addBook()throws Exception{
        List<Book> bookList=service.getBooksByIds(bookId);
        if(bookList==null||bookList.size()==0){
            return "书籍信息获取失败";
        }
        Book book=bookList.get(0);
        // BookSortTask treats primary category "1" as eligible to become the current book.
        book.setPrimaryCategory("1");
        book.setDownloadTime(System.currentTimeMillis());
        book.setBookSF(bookSource);
        boolean flag=bookDao.saveBook(book);
        // getAddedBook stays null unless the save succeeded and the shelf flag was set.
        if(flag&&addToShelf){
            this.addedBook=book;
            recordAddedBook(book.getBookID());
        }
        return book.getBookTitle()+(flag?"添加成功":"添加失败");
    }

    private void recordAddedBook(String bookID){
        try{
            String date= DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            String filePath= LoadRecentBooksTask.getRecordFilePath(date);
            // The daily file holds a JSON array of ids. The id is appended even if it is already
            // present, and any read, parse or write failure is ignored, so the returned status is
            // unchanged.
            List<String> bookList=null;
            if(FileUtil2.fileExist(filePath)){
                String str=FileUtil.getTextByFilePath(filePath);
                bookList= JsonUtil.getGson().fromJson(str,new TypeToken<List<String>>(){}.getType());
            }
            if(bookList==null){
                bookList=new ArrayList<>();
            }
            bookList.add(bookID);
            FileUtil.saveTextToFilePath(filePath,JsonUtil.getGson().toJson(bookList));
        }catch (Exception ex){}
    }

    public AddBookTask setBookSource(TimedCode bookSource) {
        this.bookSource = bookSource;
        return this;
    }

    public Book getAddedBook() {
        return addedBook;
    }
}
