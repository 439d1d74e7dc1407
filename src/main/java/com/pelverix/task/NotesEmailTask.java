/*
 * Turns a list of adapter items holding book notes into plain text. It writes that text to a fixed
 * file under the app root path and returns the path, and it keeps the text for getNotesContent.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.BookNote;
import com.pelverix.util.PathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import commonutil.FileUtil;
import commonutil.StringUtil;

/**
 * 生成笔记email内容
 */
public class NotesEmailTask extends BaseRoboAsyncTask {

    @Override
    protected Object run() throws Exception {
        return this.buildAndSaveNotes();
    }

    private List<AdapterItem> notes;

    public NotesEmailTask(Context context, List<AdapterItem> notes) {
        super(context);
        this.notes = notes;
    }

    private String notesContent;

    public String getNotesContent() {
        return notesContent;
    }

    /**
     * 生成笔记内容并写入文件，返回文件路径
     */
    protected String buildAndSaveNotes() throws Exception {
        notesContent = buildNotesContent();
        String filePath = getEmailFilePath();
        // The path is returned even when the text is empty and nothing was written, so the file
        // may be absent or hold text from an earlier run.
        if (StringUtil.isNotEmpty(notesContent)) {
            FileUtil.saveTextToFilePath(filePath, notesContent);
        }
        return filePath;
    }

    private String getEmailFilePath() {
        return PathUtil.getAppRootPath() + "notes_email_content.txt";
    }

    private String buildNotesContent() {
        Map<String, String> rs = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();
        // Each item's data must be a BookNote. A note whose rid was already seen is skipped, so
        // only the first note for each rid is written.
        for (AdapterItem ai : notes) {
            BookNote note = (BookNote) ai.getData();
            if (rs.containsKey(note.getRid()))
                continue;
            builder.append(note.getChapterTitle());
            builder.append("\n");
            builder.append("原文:");
            builder.append(note.getOriginalText());
            builder.append("\n");
            // Action type 1 adds the remark line followed by a blank line. Any other type adds
            // just the blank line, so consecutive entries are always separated by one empty line.
            if (note.getActionType() == 1) {
                builder.append("笔记:");
                builder.append(note.getRemarksText());
                builder.append("\n");
                builder.append("\n");
            } else {
                builder.append("\n");
            }
            rs.put(note.getRid(), "");
        }
        return builder.toString();
    }
}
