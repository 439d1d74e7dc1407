/*
 * Sends a like for a book-club comment, a seek post or a chapter discussion, and keeps a local
 * record of liked IDs for each user in a text file. submit reads the current user, sends the like
 * through the service matching commentType, and stores that user ID in the userId field.
 * hasPraised reads the record file as a JSON map from user ID to a list of target IDs. savePraise
 * adds to that map and writes it back. savePraise depends on submit having run first, because it
 * reads the userId field.
 */
package com.pelverix.task.bookclub;

import commonutil.StringUtil;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import app.api.BookClubService;
import app.api.UserService;
import commonutil.FileUtil;
import commonutil.JsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书吧点赞操作
 *
 */
public class BookClubPraiseTask extends BaseRoboAsyncTask {

    /**
     * Built once, when the class loads, from the app root path.
     */
    private static String praiseFilePath = PathUtil.getAppRootPath() + "praise/praise.txt";

    private BookClubCommentType commentType = BookClubCommentType.Comment;
    private String targetId;
    /**
     * Stays null until submit runs, so an earlier savePraise call returns without writing.
     */
    private String userId;

    @Override
    protected Object run() throws Exception {
        return this.submit();
    }

    public BookClubPraiseTask(Context context, String targetId, BookClubCommentType commentType) {
        super(context);
        this.targetId = targetId;
        this.commentType = commentType;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * Returns false without a request when the user ID or target ID is empty. Comment and Seek
     * likes go to BookClubService, Chapter likes go to UserService. Any other type returns false.
     */
    protected Boolean submit() throws Exception {
        userId = AppPreferences.getUserInfo().getUserID();
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(targetId)) {
            return false;
        }
        if (commentType == BookClubCommentType.Comment) {
            return new BookClubService().praiseComment( userId, targetId);
        } else if (commentType == BookClubCommentType.Seek) {
            return new BookClubService().praiseSeek(userId, targetId);
        } else if (commentType == BookClubCommentType.Chapter) {
            return new UserService().praiseDiscuss(targetId);
        }
        return false;
    }

    public String getTargetId() {
        return targetId == null ? null : targetId;
    }

    /**
     * Returns false in each of these cases: an empty argument, an unreadable or empty file, an
     * empty map, or no list for the user. Otherwise it checks whether the user's list contains the
     * target.
     */
    public static boolean hasPraised(String userId, String targetId) {
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(targetId)) {
            return false;
        }
        String fileContent = null;
        try {
            fileContent = FileUtil.getTextByFilePath(praiseFilePath);
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(fileContent)) {
            return false;
        }

        Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
        }.getType();

        // The file content is parsed as JSON. The read above swallows its own errors, but an
        // exception thrown by this parse is not caught here.
        HashMap<String, ArrayList<String>> praise = JsonUtil.getGson().fromJson(fileContent, type);
        if (praise == null || praise.size() == 0) {
            return false;
        }

        ArrayList<String> userPraiseGroup = praise.get(userId);
        if (userPraiseGroup == null || userPraiseGroup.size() == 0) {
            return false;
        }

        return userPraiseGroup.contains(targetId);
    }

    /**
     * Needs submit to have set userId. Otherwise it returns at once.
     */
    public void savePraise(String targetId) {
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(targetId)) {
            return;
        }

        String fileContent = null;
        try {
            fileContent = FileUtil.getTextByFilePath(praiseFilePath);
        } catch (Exception e) {
        }

        // A missing or empty file starts a new record that holds only this like.
        if (StringUtil.isEmpty(fileContent)) {
            try {
                saveFirstPraise(targetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
            }.getType();

            HashMap<String, ArrayList<String>> praise = JsonUtil.getGson().fromJson(fileContent, type);

            if (praise == null || praise.size() == 0) {
                saveFirstPraise(targetId);
                return;
            }

            ArrayList<String> userPraiseGroup = null;
            if (praise.containsKey(userId)) {
                userPraiseGroup = praise.get(userId);
            }else {
                userPraiseGroup = new ArrayList<String>();
            }
            // The ID is appended even if it is already in the list.
            userPraiseGroup.add(targetId);

            praise.put(userId, userPraiseGroup);

            try {
                // The write is tried a second time if the first attempt throws. An exception from
                // the second attempt reaches the outer handler, which rewrites the file with only
                // this like.
                FileUtil.saveTextToFilePath(praiseFilePath,praise.toString());
            } catch (Exception e) {
                FileUtil.saveTextToFilePath(praiseFilePath,praise.toString());
            }

        } catch (Exception e) {
            try {
                saveFirstPraise(targetId);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-user, one-target map and writes it over the file. The write is tried twice, and
     * a second failure is thrown to the caller.
     */
    private void saveFirstPraise(String targetId) throws Exception {

        HashMap<String, ArrayList<String>> praise = new HashMap<String, ArrayList<String>>();
        ArrayList<String> userPraiseGroup = new ArrayList<String>();
        userPraiseGroup.add(targetId);
        praise.put(userId, userPraiseGroup);

        try {
            FileUtil.saveTextToFilePath(praiseFilePath,praise.toString());
        } catch (Exception e) {
            FileUtil.saveTextToFilePath(praiseFilePath,praise.toString());
        }
    }
}
