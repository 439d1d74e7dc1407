/*
 * run delegates to the static buildCover. It reads the group's books from the DAO, paints tiles
 * onto a white ARGB_8888 square and returns that bitmap. buildCover takes the DAO as a parameter,
 * so code in the same package can call it without a task instance.
 */
package com.pelverix.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Builds a shelf group's cover: the covers of its first four books in a 2x2 grid, on a square
 * of the given width. A book without a cover file gets a grey tile.
 */
public class GroupCoverTask extends BaseRoboAsyncTask<Bitmap> {

    @Inject
    BookDao bookDao;

    private final int groupId;
    private final int width;

    public GroupCoverTask(Context context, int groupId, int width) {
        super(context);
        this.groupId = groupId;
        this.width = width;
    }

    @Override
    protected Bitmap run() throws Exception {
        return buildCover(bookDao, groupId, width);
    }

    public int getGroupId() {
        return groupId;
    }

    static Bitmap buildCover(BookDao bookDao, int groupId, int width) throws Exception {
        List<Book> books = bookDao.queryBookListByGroupIds(Collections.singletonList(groupId));
        Bitmap cover = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);
        canvas.drawColor(Color.WHITE);
        Paint tilePaint = new Paint();
        tilePaint.setColor(Color.LTGRAY);
        // The gap is a twentieth of the width, at least 1 px. For width 200, gap is 10 and tile is
        // (200 - 30) / 2 = 85.
        int gap = Math.max(1, width / 20);
        int tile = (width - gap * 3) / 2;
        int count = books == null ? 0 : Math.min(4, books.size());
        for (int i = 0; i < count; i++) {
            // Tiles fill left to right, then top to bottom. With the numbers above, i = 3 is
            // column 1, row 1, so left = 10 + 95 = 105 and top = 105.
            int left = gap + (i % 2) * (tile + gap);
            int top = gap + (i / 2) * (tile + gap);
            Rect dst = new Rect(left, top, left + tile, top + tile);
            Bitmap bookCover = null;
            String path = PathUtil.getCoverPath(books.get(i));
            if (new File(path).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at half resolution lowers the memory each cover takes; the bitmap is
                // scaled into the tile anyway.
                options.inSampleSize = 2;
                bookCover = BitmapFactory.decodeFile(path, options);
            }
            if (bookCover != null) {
                canvas.drawBitmap(bookCover, null, dst, null);
                // Each decoded cover is recycled right after drawing, since only the composed
                // bitmap is returned.
                bookCover.recycle();
            } else {
                canvas.drawRect(dst, tilePaint);
            }
        }
        return cover;
    }
}
