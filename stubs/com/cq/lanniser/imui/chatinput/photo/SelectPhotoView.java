// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
// The gallery panel: the device's latest images, tapped to select, sent together.
package com.cq.lanniser.imui.chatinput.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cq.lanniser.imui.chatinput.listener.OnMenuClickListener;
import com.cq.lanniser.imui.chatinput.model.FileItem;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotoView extends LinearLayout {

    private static final int MAX_IMAGES = 30;

    private final LinearLayout thumbs;
    private final List<String> selected = new ArrayList<String>();
    private OnMenuClickListener listener;

    public SelectPhotoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        thumbs = new LinearLayout(context);
        scroll.addView(thumbs);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty() || listener == null) return;
                List<FileItem> files = new ArrayList<FileItem>();
                for (String path : selected) files.add(new FileItem(path));
                selected.clear();
                updateData();
                listener.onSendFiles(files);
            }
        });
        addView(send);
    }

    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /** Reloads the latest images from the media store (none without the storage permission). */
    public void updateData() {
        thumbs.removeAllViews();
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (final String path : latestImages()) {
            final ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            image.setImageBitmap(BitmapFactory.decodeFile(path, options));
            image.setAlpha(selected.contains(path) ? 0.5f : 1f);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.remove(path)) selected.add(path);
                    image.setAlpha(selected.contains(path) ? 0.5f : 1f);
                }
            });
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(4, 4, 4, 4);
            thumbs.addView(image, lp);
        }
    }

    private List<String> latestImages() {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext() && paths.size() < MAX_IMAGES) {
                paths.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            // no permission or no media store: an empty panel
        } finally {
            if (cursor != null) cursor.close();
        }
        return paths;
    }
}
