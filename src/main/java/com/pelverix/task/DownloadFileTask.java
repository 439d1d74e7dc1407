/*
 * Downloads a URL to a file path unless a file already exists there. The result is true when the
 * file exists or was saved, false otherwise. The task reads the file path and URL fixed at
 * construction and does no other setup.
 */
package com.pelverix.task;

import commonutil.FileUtil2;
import commonutil.Http;
import commonutil.HttpClient;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadFileTask extends com.core.sdk.task.BackgroundTask{

    @Override
    protected Object doInBackground() throws Exception {
        return downloadIfAbsent();
    }

    private String filePath;

    private String url;



    public DownloadFileTask(String filePath,String url){

        this.filePath=filePath;

        this.url=url;

    }


    protected Boolean downloadIfAbsent() throws Exception
    {
        // Any existing file at the path counts as success without contacting the server, whatever
        // URL it came from.
        if(FileUtil2.fileExist(filePath)){
            return true;
        }

        Response response=HttpClient.execute(HttpClient.buildRequest(url,Http.HttpMethod.GET,null,null),null);

        // A null or unsuccessful response gives false. A non-null response is closed first.
        if(response==null||!response.isSuccessful()){
            if(response!=null){
                response.close();
            }
            return false;
        }

        ResponseBody responseBody=response.body();

        if(responseBody==null){
            return false;
        }

        boolean saved=false;
        try {
            // An exception while saving is printed and handled like a failed save, so it reaches
            // the delete-and-return-false path below.
            saved=FileUtil2.saveFileForInputStream(filePath,responseBody.byteStream());
        }catch (Exception e){
            e.printStackTrace();
        }
        responseBody.close();
        // A failed save deletes its partial file, which the existence check above would take as done.
        if(!saved){
            new java.io.File(filePath).delete();
        }
        return saved;

    }

}
