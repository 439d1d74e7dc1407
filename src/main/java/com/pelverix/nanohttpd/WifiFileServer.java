/*
 * Serves a small HTTP site on the local network for moving files to and from the device. A
 * request's method and URI pick one of six routes, tried in a fixed order inside serve. The root
 * path and any unmatched path return pages from the app's assets under assetRoot. POST /files
 * stores an upload in the book directory, while a delete request, GET /files and GET /files/...
 * hand the deletion, the file list and the path lookup to the FileEventListener given to
 * setListener. With no listener set, uploads are still stored, deletes are dropped, the list is
 * empty and downloads read from the system temp directory.
 */
package com.pelverix.nanohttpd;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import commonutil.FileUtil2;
import commonutil.StringUtil;

import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.zip.commons.FileUtils;

/**
 * 基于Wifi局域网传递文件的Server
 */

public class WifiFileServer extends HttpServer {
    // 网页实际路径
    private String assetRoot = "wifi_send";
    // 回调文件接收情况
    private FileEventListener listener = null;
    /**
     * Used only to reach the app's AssetManager for the page routes.
     */
    Context context;

    public WifiFileServer(String localIp, int port, Context context) {
        super(localIp, port);
        this.context = context;
    }

    @Override
    public Response serve(HttpSession session) {

        Method method = session.getMethod();
        String uri = session.getUri();
        System.out.println(method + " '" + uri + "' ");

        // The root URI maps to index.html under assetRoot; a missing asset gives a 404 page.
        if (uri.equals("/")) {
            AssetManager assets = context.getAssets();
            try {
                InputStream open = assets.open(assetRoot + "/index.html");
                return new Response(Response.Status.OK, "text/html", open);
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
                return new Response(Response.Status.NOT_FOUND, "text/html", "ERROR404");
            }
        }

        // 文件上传
        if (Method.POST.equals(method) && uri.equals("/files")) {
            // The exact POST /files test comes before the prefix test below, so an upload never
            // reaches the delete branch. parseBody fills this map with the path of each received
            // upload, keyed by form field, and the code then reads the newfile field's name from
            // the params.
            Map<String, String> files = new HashMap<String, String>();
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain",
                        "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            Map<String, String> parms = session.getParms();
            String uppath = files.get("newfile");
            String filename = parms.get("newfile");
            String bookDirectory = PathUtil.getBookDefaultDir();
            // The name is appended to the directory string with no separator added, e.g. directory
            // /sdcard/books/ and name a.txt give /sdcard/books/a.txt.
            String filePath = bookDirectory + filename;

            try {
                File target = new File(filePath);
                // A name that resolves outside the book directory, such as ../x.txt, fails here
                // and gets the same INTERNAL_ERROR reply as a failed move.
                if (!isInsideDirectory(target, bookDirectory)) {
                    throw new IOException("invalid file name: " + filename);
                }
                // An existing file with the same name is removed before the move, so the upload
                // replaces it; files over 10 bytes go through deleteFileByRename and then
                // deleteFile.
                if (target.exists()) {
                    long length = target.length();
                    if (length > 10){
                        FileUtil2.deleteFileByRename(target.getAbsolutePath());
                        FileUtil2.deleteFile(target);
                    } else {
                        FileUtil2.deleteFile(target);
                    }
                }

                // Moves the received upload from its temporary path onto the target name.
                FileUtils.moveFile(new File(uppath), target);
            } catch (IOException e) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain",
                        "文件复制失败");
            }



            // The listener is told only after the move has succeeded, and it gets both the bare
            // name and the full stored path.
            if (listener != null) {
                listener.onFileUploaded(filename, filePath);
            }

            System.out.println("上传完成:" + filename);
            return new Response(Response.Status.OK, "text/html", "上传完成");
        }

        // 文件删除
        if (Method.POST.equals(method) && uri.startsWith("/files")) {
            // Reached for POST URIs that start with /files but are not exactly /files; the body is
            // parsed so that its form fields reach getParms.
            Map<String, String> files = new HashMap<String, String>();

            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain",
                        "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            Map<String, String> parms = session.getParms();
            String reqMethod = parms.get("_method");
            // Only _method=delete deletes, and any other value falls through to the asset lookup.
            // The listener gets the id that StringUtil.getFileName takes from the URI, and no file
            // is touched here.
            if (reqMethod.equals("delete")) {
                String fileId = StringUtil.getFileName(uri);
                if (listener != null) {
                    listener.onFileDeleted(fileId);
                }
                return new Response(Response.Status.OK, "text/html", "删除完成");
            }
        }

        // 获取文件列表
        if (Method.GET.equals(method) && uri.equals("/files")) {
            // Without a listener the list reply is an empty text/json body.
            if (listener != null) {
                return new Response(Response.Status.OK, "text/json", listener.getFileListJson());
            } else {
                return new Response(Response.Status.OK, "text/json", "");
            }
        }

        // 文件下载
        if (Method.GET.equals(method) && uri.startsWith("/files")) {
            // Exact GET /files was handled above, so this branch covers GET /files/<id>.
            String fileId = StringUtil.getFileName(uri);
            if (listener != null) {
                // The listener maps the id to a file path, and a path that cannot be opened gives
                // 404.
                String filePath = listener.getFilePath(fileId);
                try {
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    return new Response(Response.Status.OK, "application/octet-stream", fileInputStream);
                } catch (FileNotFoundException e) {
                    return new Response(Response.Status.NOT_FOUND, "text/html", "ERROR404");
                }
            } else {
                // Without a listener the id is read as a file name in java.io.tmpdir, e.g. id
                // a.txt with tmpdir /data/tmp gives /data/tmp/a.txt.
                String filePath = System.getProperty("java.io.tmpdir")+"/"+fileId;
                System.out.println("下载文件路径:"+filePath);
                try {
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    return new Response(Response.Status.OK, "application/octet-stream", fileInputStream);
                } catch (Exception e) {
                    return new Response(Response.Status.NOT_FOUND, "text/html", "ERROR404");
                }
            }
        }

        //获取Html页面
        AssetManager assets = context.getAssets();
        try {
            // The URI is appended to assetRoot, so /css/main.css opens wifi_send/css/main.css; an
            // absent asset throws and yields 404.
            InputStream open = assets.open(assetRoot + uri);

            //根据请求的文件后缀决定返回类型
            if (uri.endsWith("js")) {
                // The type is chosen from the URI ending alone, with no dot check. js files and
                // unmatched endings are sent as text/plain.
                return new Response(Response.Status.OK, "text/plain", open);
            }
            if (uri.endsWith("css")) {
                return new Response(Response.Status.OK, "text/css", open);
            }

            if (uri.endsWith("jpg")) {
                return new Response(Response.Status.OK, "image/jpeg", open);
            }
            if (uri.endsWith("png")) {
                return new Response(Response.Status.OK, "image/png", open);
            }
            if (uri.endsWith("gif")) {
                return new Response(Response.Status.OK, "image/gif", open);
            }
            if (uri.endsWith("html") || uri.endsWith("htm")) {
                return new Response(Response.Status.OK, "text/html", open);
            }
            return new Response(Response.Status.OK, "text/plain", open);
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
            return new Response(Response.Status.NOT_FOUND, "text/html", "ERROR404");
        }

    }

    public void setListener(FileEventListener listener) {
        this.listener = listener;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator added to the
     * base stops a sibling such as /sdcard/books2/a from matching the base /sdcard/books. It also
     * rejects the base directory itself, as an empty name would produce.
     */
    private static boolean isInsideDirectory(File file, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

}
