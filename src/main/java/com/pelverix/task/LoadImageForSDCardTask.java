/*
 * Scans the device's external image store through MediaStore and groups the photos by their parent
 * folder. loadSdCardImages() queries path, display name, date added and ID, sorted by date added,
 * and builds one PhotoItem per row. It reverses the list so the most recently added image comes
 * first, then passes it to groupImagesByFolder(). The result starts with a group built from the
 * whole list, followed by one group per folder name, in the order each name is first met.
 */
package com.pelverix.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ImageGroup;
import com.pelverix.model.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadImageForSDCardTask extends BaseRoboAsyncTask
{

    public LoadImageForSDCardTask(Context context)
    {
        super(context);
    }

    @Override
    protected Object run() throws Exception
    {
        return loadSdCardImages();
    }

    protected ArrayList<ImageGroup> loadSdCardImages() throws Exception
    {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(mediaUri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED);
        // A null cursor makes the task return null, not a list holding only the whole-list group.
        if (cursor == null)
        {
            return null;
        }
        ArrayList<PhotoItem> images = new ArrayList<>();
        while (cursor.moveToNext())
        {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            long dateTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            PhotoItem photoItem = new PhotoItem(id, path, dateTime, name);
            images.add(photoItem);
        }
        cursor.close();
        // 由于是按照时间顺序扫描到的图片，所以这里要颠倒一下
        Collections.reverse(images);
        return groupImagesByFolder(images);
    }

    /**
     * 根据文件夹分类图片
     */
    private static ArrayList<ImageGroup> groupImagesByFolder(ArrayList<PhotoItem> photoList)
    {
        ArrayList<ImageGroup> folders = new ArrayList<>();

		/* 所有图片 */
        ImageGroup allPhotoFolder = new ImageGroup("全部图片", photoList);
        folders.add(allPhotoFolder);

        if (photoList == null || photoList.isEmpty())
        {
            return folders;
        }

        int size = photoList.size();
        for (int i = 0; i < size; i++)
        {
            // Only the last directory segment is compared, so folders with the same name in
            // different directories share one group.
            String folderName = getFolderName(photoList.get(i).getPath());
            // Images whose path yields no folder name are left out of the per-folder groups.
            if (TextUtils.isEmpty(folderName))
            {
                continue;
            }
            ImageGroup folder = findOrCreateFolder(folderName, folders);
            folder.addImage(photoList.get(i));
        }
        return folders;
    }

    private static String getFolderName(String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            // Example: "/sdcard/DCIM/Camera/a.jpg" splits into segments ending in "Camera" and
            // "a.jpg", so "Camera" is returned; a path with no separator gives a single segment
            // and an empty name.
            String[] strings = path.split(File.separator);
            if (strings.length >= 2)
            {
                return strings[strings.length - 2];
            }
        }
        return "";
    }

    private static ImageGroup findOrCreateFolder(String folderName, List<ImageGroup> folders)
    {
        if (folders != null && !folders.isEmpty())
        {
            int size = folders.size();
            for (int i = 0; i < size; i++)
            {
                ImageGroup f = folders.get(i);
                // Groups are matched by exact name with a linear scan over every group, including
                // the first one.
                if (folderName.equals(f.getName()))
                {
                    return f;
                }
            }
        }
        // The new group is appended to the list it was searched in, so later images with this
        // folder name find it.
        ImageGroup newFolder = new ImageGroup(folderName);
        folders.add(newFolder);
        return newFolder;
    }
}
