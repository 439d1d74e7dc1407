/*
 * Loads one page of a category or top-level book list from the remote API, using a key built in
 * the constructor. If setWantDelCache(true) is called before running, the cached list files for
 * that key are deleted first.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import commonutil.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * Description: 大类书籍列表
 */
public class CategoryBookListTask extends BaseRoboAsyncTask {

    @Inject
    BookApi service;

    int page=1;

    ListType type=null;

    String cacheKey;

    private boolean wantDelCache=false;

    public enum ListType{
        _recommended, _free, _new, _comments,_realfree,_serial,_paid
    }

    public int getPage(){
        return page;
    }

    @Override
    public Object run() throws Exception {
        return loadList();
    }

    public CategoryBookListTask(Context context, int categoryId, ListType type, int page) {
        super(context);

        // For example, categoryId 0 with _free gives "free", while categoryId 12 with _new gives
        // "C12_new".
        if(categoryId<=0){
            cacheKey =type.name().replace("_","");
        }else {
            cacheKey = "C" + categoryId + type.name();
        }
        this.type=type;
        this.page = page;
    }

    public void setWantDelCache(boolean wantDelCache) {
        this.wantDelCache = wantDelCache;
    }

    public List<Book> loadList()throws Exception{
        if(this.wantDelCache){
            String cacheDir=PathUtil.getCachePath();
            // Matching is by lower-cased prefix, so the key "C1_new" also matches files named for
            // "C12_new".
            final String pk= StringUtil.toLowerCase("book_list_"+cacheKey);
            File[] lists=new File(cacheDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String name= StringUtil.toLowerCase(filename);
                    return name.startsWith(pk);
                }
            });

            // listFiles returns null when the cache directory is missing, in which case nothing is
            // deleted.
            if(lists!=null&&lists.length>0){
                for(File f:lists){
                    try{
                        String pathx=f.getAbsolutePath()+"x";
                        File _x=new File(pathx);
                        // Each file is first renamed with an "x" suffix and the renamed file is
                        // deleted. If the rename fails, the original is deleted directly, and an
                        // error on one file does not stop the rest.
                        boolean rR=f.renameTo(_x);
                        if(rR){
                            _x.delete();
                        }else {
                            f.delete();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return service.getBooksByType(cacheKey,page);
    }
}
