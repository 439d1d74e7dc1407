/*
 * Reads the clipboard when the task is created and looks up a pass code item for the first #tag#
 * found there. It also fetches a second pass code text from UserService. On success the clipboard
 * is cleared if an item came back, and then the fetched text is copied onto it. Each lookup
 * failure is only logged, so either value may be missing without failing the task.
 */
package com.pelverix.task;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.PassCodeInfo;

import commonutil.ClipboardHelper;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckClipboardSXTask extends BaseRoboAsyncTask {

    @Inject
    UserService appService;

    private String pendingCopyText;

    private String clipboardText;

    public CheckClipboardSXTask(Context context) {
        super(context);

        try {
            // The clipboard is read here, on the creating thread, so run works on the text present
            // at construction; a read error leaves it null.
            clipboardText = ClipboardHelper.paste(context);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void handleResult(PassCodeInfo result) throws Exception {
        super.onSuccess(result);

        // Clearing comes before copying, so when both happen the clipboard ends up holding
        // pendingCopyText.
        if (result != null) {
            clearClipboard();
        }

        if (StringUtil.isNotEmpty(pendingCopyText)) {
            ClipboardHelper.copy(pendingCopyText, SupperApplication.getInstance());
        }
    }

    private static List<String> extractTags(String text) {
        // Matches letters, digits and underscores between two # signs. For example, 'go #AB_12#
        // and #x#' yields AB_12 and x, and fetchItem uses only the first.
        String regex = "#([a-zA-Z0-9_]+)#";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        List<String> result = new ArrayList<String>();
        while (matcher.find()) {
            String tag = matcher.group(1);
            result.add(tag);
        }
        return result;
    }

    protected PassCodeInfo fetchItem() throws Exception {
        PassCodeInfo result = null;
        try {
            if (StringUtil.isNotEmpty(clipboardText)) {

                List<String> ls = extractTags(clipboardText);
                if (ls != null && ls.size() > 0) {
                    String code = ls.get(0);
                    result = appService.getSxPassCode(code).getItem();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        // This request runs even when no tag or item was found.
        try {
            pendingCopyText = appService.getAlipayPassCode();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return result;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    private void clearClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData data = ClipData.newPlainText(null, "");
                cm.setPrimaryClip(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSingleTask() {
        return true;
    }

    @Override
    protected void onSuccess(Object d) throws Exception {
        handleResult((PassCodeInfo)d);
    }

    @Override
    protected Object run() throws Exception {
        return fetchItem();
    }
}
