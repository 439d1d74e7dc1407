/*
 * Loads the XPath list. It prefers a local JSON cache file that is still fresh; otherwise it asks
 * the server and saves a fresh non-empty answer. When the server fails or returns nothing, it
 * falls back to the cached list. The task form always reads the cache, while the static method
 * lets callers force a refresh.
 */
package com.pelverix.task.online;

import commonutil.FileUtil2;
import commonutil.JsonUtil;

import android.content.Context;

import app.api.BookApi;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * 获取XPath列表
 */
public class GetXPathListTask extends BaseRoboAsyncTask{

    @Inject
    BookApi xPathService;

    @Override
    protected Object run() throws Exception {
        return loadXPathList();
    }

    public GetXPathListTask(Context context){
        super(context);
    }

    protected List<Object> loadXPathList() throws Exception {
        return fetchXPathList(xPathService,false);
    }

    public static List<Object> fetchXPathList(BookApi bookApi,boolean forceRefresh) throws Exception {
        String filePath= PathUtil.getXpathPath();
        Type type=new TypeToken<List<Object>>(){}.getType();
        List<Object> xPathList=null;
        // With forceRefresh the cache is never read, so no fallback list exists and the server's
        // answer alone decides the result.
        if(!forceRefresh){
            File xPathFileObj=new File(filePath);
            if(xPathFileObj.exists()&&xPathFileObj.length()>0){
                try {
                    String str= FileUtil2.getFileForText(filePath);
                    xPathList= JsonUtil.getGson().fromJson(str,type);
                }catch (Exception e){
                    // An unreadable cache file is deleted, so the next call fetches from the
                    // server.
                    FileUtil2.deleteFile(xPathFileObj);
                }
            }
            long now=System.currentTimeMillis();
            // 每4个小时重新拉取一次
            long c=14400000;
            // Example: a file last modified three hours ago is 10,800,000 ms old, which is below
            // c, so the cached list is returned without a network call.
            if(xPathList!=null&&xPathList.size()>0&&(now-xPathFileObj.lastModified()) < c){
                return xPathList;
            }
        }
        Exception err=null;
        boolean isSave=true;
        List<Object> tmpList=null;
        try{
            tmpList=bookApi.getXPathList();
        }catch (Exception e){
            err=e;
        }
        // 如果服务器接口返回异常或者空，则用老的
        if((tmpList==null||tmpList.size()==0)&&xPathList!=null&&xPathList.size()>0){
            tmpList=xPathList;
            isSave=false;
        }
        xPathList=tmpList;
        // A server error is rethrown only when no usable list remains. An empty server answer
        // without an error returns that empty or null list.
        if(xPathList!=null&&xPathList.size()>0){
            if(isSave) {
                try {
                    String str = JsonUtil.getGson().toJson(xPathList);
                    FileUtil2.saveFileForText(filePath, str);
                } catch (Exception e) {
                }
            }
        }else if(err != null){
            throw err;
        }
        return xPathList;
    }

    @Override
    protected int getRetryCount(){ return 2;}

}
