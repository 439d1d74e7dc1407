/*
 * Image view for landscape comic pages, with an ImageAttacher bound to it for zoom handling. Each
 * image setter calls the attacher's update after the new content is set, so the attacher always
 * works on the current image. The null checks matter because ImageView constructors may set an
 * image from XML attributes before init has created the attacher.
 */
package com.pelverix.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import zoom.ImageAttacher;

/**
 * 漫画横屏view
 */
public class CartoonPager extends AppCompatImageView {


    /**
     * Created in init, after the superclass constructor has finished.
     */
    private ImageAttacher mAttacher;

    public CartoonPager(Context context) {
        super(context);
        init();
    }

    public CartoonPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CartoonPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Every constructor calls this, so the attacher exists once construction ends.
        mAttacher = new ImageAttacher(this);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (null != mAttacher) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (null != mAttacher) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (null != mAttacher) {
            mAttacher.update();
        }
    }
}
