/*
 * Shows one comic page image in the reader list, with a progress and reload overlay. Binding new
 * data shows the progress overlay. renderAdv then sizes the item from the page's aspect ratio and
 * the reader's orientation, picks the vertical ImageView or the CartoonPager, and loads the
 * bitmap. The bitmap comes from a shared memory cache, or else from an ImageLoadTask that stores
 * the file under the book's path. Each task carries its page URL under "uuid", and the callbacks
 * compare it with the page now bound, so a recycled holder ignores stale results. The cache and
 * request counter are static, so onDestroy on any holder clears them for all holders.
 */
package com.pelverix.cartoon;

import commonutil.DensityUtil;
import commonutil.NetworkUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.ImageLoadTask;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.CartoonPage;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;
import com.pelverix.widget.ReloadCartoonView;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class PagerViewHolder extends CartoonViewHolder {

    private CartoonPager horizontalPager;

    private ImageView verticalImage;

    private LinearLayout progressLayout;
    private TextView chapterIndexText;
    private TextView loadProgressText;
    private ReloadCartoonView reloadView;
    /**
     * Whichever of the two image views switchImageView last made visible; loadImage draws into it.
     */
    private ImageView currentImage;

    private View itemView;

    /**
     * Static and created by the first holder, so every holder shares one cache keyed by page URL.
     */
    private static MemoryCache memoryCache = null;
    /**
     * Static counter used to give each load task a rising priority number; reset to 0 on destroy.
     */
    private static AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * At most one task per holder is tracked; starting a new load cancels the previous one when it
     * can be cancelled.
     */
    private ImageLoadTask loadTask = null;
    /**
     * Holds the book id, which selects the book's download folder in loadImage.
     */
    private final String cacheKey;
    /**
     * Screen width from the adapter; portrait item height is this times the page's height-to-width
     * ratio.
     */
    private int viewWidth;
    private int screenHeight;

    PagerViewHolder(View itemView, Context context, String bookId, int width, int height) {
        super(itemView, context);
        this.itemView = itemView;
        this.cacheKey = bookId;
        this.viewWidth = width;
        this.screenHeight = height;
        if (null == memoryCache) {
            memoryCache = DefaultConfigurationFactory.createMemoryCache(context, 0);
        }
    }

    @Override
    protected void initView(View view) {
        horizontalPager = (CartoonPager) findViewById(R.id.item_cartoon_pager_image_hor);
        verticalImage = (ImageView) findViewById(R.id.item_cartoon_pager_image_ver);
        progressLayout = (LinearLayout) findViewById(R.id.item_cartoon_pager_pro_layout);
        chapterIndexText = (TextView) findViewById(R.id.item_cartoon_pager_chapter_index);
        loadProgressText = (TextView) findViewById(R.id.item_cartoon_pager_load_progress);
        reloadView = (ReloadCartoonView) findViewById(R.id.item_cartoon_pager_reload);
        // Retries only when the network is available: it swaps the reload button for the progress
        // text and loads again; otherwise it only shows a toast.
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isAvailable(getContext())) {
                    loadProgressText.setText("加载中...");
                    setProgressVisible(true, false);
                    loadCurrentPage();
                } else {
                    ToastUtil.show(getContext(), "网络不可用，请检测");
                }

            }
        });
    }

    @Override
    public void bindAdvPos(AdapterItem item) {
        // A new item shows the loading overlay; rebinding the same item keeps it hidden.
        if (isNewAdvPos(item)) {
            setProgressVisible(true, false);
        } else {
            setProgressVisible(false, false);
        }
        super.bindAdvPos(item);
    }

    @Override
    protected void renderAdv() {
        loadCurrentPage();
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        setProgressVisible(false, false);
    }

    @Override
    protected void onDestroy() {
        // The running download is cancelled before the images are cleared.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        clearImages();
        // This clears the cache and counter shared by every holder, not only this one's entries.
        memoryCache.clear();
        requestCounter.set(0);
    }


    private void loadCurrentPage() {
        loadProgressText.setText("加载中...");
        Object object = getAdvPos().getData();
        if (object instanceof CartoonPage) {
            CartoonPage cartoonPage = (CartoonPage) object;
            int[] imgSize = computeLayoutSize(cartoonPage);
            // Page indexes start at 0, so the first page shows as "1".
            String showIndex = String.valueOf(cartoonPage.getPageIndex() + 1);
            chapterIndexText.setText(showIndex);
            loadImage(imgSize[0], imgSize[1]);
        }
    }

    private int[] computeLayoutSize(CartoonPage cartoonPage) {
        float width = cartoonPage.getWidth();
        float height = cartoonPage.getHeight();
        Logger.e(tag, "changeLayoutSize(),width=" + width + ",height=" + height);
        // A missing dimension falls back to 864x1536, a ratio of about 1.78, so a 1080-pixel width
        // gives an item height of 1920.
        if (width == 0 || height == 0) {//防止为0
            width = 864;
            height = 1536;
        }
        int[] imgSize = new int[2];
        int layoutWidth = 0;
        int layoutHeight = 0;
        // With a negative dimension no view is chosen and {0, 0} is returned; loadImage then uses
        // the page's own size.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            float rate = height / width;
            if (CartoonReadingActivity.checkSelfValid()) {
                if (CartoonReadingActivity.isVertical()) {//竖屏
                    // Width stays as the layout parameter; if that is a negative MATCH_PARENT or
                    // WRAP_CONTENT value, loadImage falls back to the page width.
                    layoutWidth = layoutParams.width;
                    layoutHeight = (int) (viewWidth * rate);
                    switchImageView(verticalImage);
                } else {//横屏
                    layoutWidth = layoutParams.width;
                    // Landscape ignores the aspect ratio and fills the screen height minus 30dp.
                    layoutHeight = screenHeight - DensityUtil.dip2px(getContext(), 30);
                    switchImageView(horizontalPager);
                }
            } else {
                layoutWidth = layoutParams.width;
                layoutHeight = (int) (viewWidth * rate);
                switchImageView(verticalImage);
            }
            // Only the item height is changed; its width is left as is.
            layoutParams.height = layoutHeight;
        }
        imgSize[0] = layoutWidth;
        imgSize[1] = layoutHeight;
        return imgSize;
    }


    private void switchImageView(ImageView imageView) {
        if (imageView == horizontalPager) {
            currentImage = horizontalPager;
            verticalImage.setVisibility(View.GONE);
            horizontalPager.setVisibility(View.VISIBLE);
        } else {
            currentImage = verticalImage;
            horizontalPager.setVisibility(View.GONE);
            verticalImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With isBadNet the overlay shows only the reload button; otherwise it shows the progress text
     * and page number.
     */
    private void setProgressVisible(boolean show, boolean isBadNet) {
        // Views exist only after initView, so earlier calls do nothing.
        if (progressLayout == null) {
            return;
        }
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            if (isBadNet) {
                reloadView.setVisibility(View.VISIBLE);
                loadProgressText.setVisibility(View.GONE);
                chapterIndexText.setVisibility(View.GONE);
            } else {
                reloadView.setVisibility(View.GONE);
                loadProgressText.setVisibility(View.VISIBLE);
                chapterIndexText.setVisibility(View.VISIBLE);
            }
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }


    private void loadImage(int layoutWidth, int layoutHeight) {
        Object object = getAdvPos().getData();
        if (!(object instanceof CartoonPage)) return;
        CartoonPage cartoonPage = (CartoonPage) object;
        String url = cartoonPage.getUrl();
        Bitmap bitmap = memoryCache.get(url);
        // A cache hit is shown at once and no download starts.
        if (bitmap != null) {
            currentImage.setImageBitmap(bitmap);
            setProgressVisible(false, false);
            return;
        }
        String fileName = FileNameUtil.getFileName(url) + "_jpgx";
        String dest = PathUtil.getBookOnlinePath(cacheKey) + fileName;
        // A failed cancel is only logged; the new task starts anyway.
        if (null != loadTask && loadTask.isCanCancel()) {//如果有正在加载的图片，强制停止
            try {
                Logger.e(tag, "cancel,cart.url=" + cartoonPage.getUrl());
                loadTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(tag, "cancelException=" + e.getMessage());
            }
        }
        loadTask = new ImageLoadTask(cartoonPage.getUrl(), dest) {
            @Override
            protected void onSuccess(Object o) {
                Bitmap bitmap = (Bitmap) o;
                showBitmap(bitmap);
            }

            protected void showBitmap(Bitmap bitmap) {
                super.onSuccess(bitmap);
                if (getAdvPos().getData() instanceof CartoonPage) {
                    CartoonPage cartoonPage = (CartoonPage) getAdvPos().getData();
                    // The bitmap is shown and cached only if the holder still shows this task's
                    // URL; otherwise it is recycled.
                    if (getParam().getString("uuid", "").equals(cartoonPage.getUrl())) {
                        currentImage.setImageBitmap(bitmap);
                        memoryCache.put(cartoonPage.getUrl(), bitmap);
                    } else {
                        bitmap.recycle();
                        Logger.e(tag, "BitmapRecycle");
                    }
                }
                // The overlay is hidden whether the bitmap was shown or recycled.
                setProgressVisible(false, false);//加载成功，隐藏进度条
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                try {
                    CartoonPage cartoonPage = (CartoonPage) getAdvPos().getData();
                    // The reload button appears only if the failed task still matches the bound
                    // page.
                    if (getParam().getString("uuid", "").equals(cartoonPage.getUrl())) {
                        setProgressVisible(true, true);
                    }
                    Logger.e(tag, "onException = " + e.getMessage());
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Logger.e(tag, "onExceptionErr = " + e2.getMessage());
                }
            }

            @Override
            protected void onProgressChanged(long currentNum, long totalSize) {
                super.onProgressChanged(currentNum, totalSize);
                try {
                    CartoonPage cartoonPage = (CartoonPage) getAdvPos().getData();
                    if (getParam().getString("uuid", "").equals(cartoonPage.getUrl())) {
                        // Example: 51200 of 204800 bytes gives 0.25, shown as "25 %".
                        float rate = currentNum * 1.0f / (totalSize * 1.0f);
                        int i = (int) (rate * 100);
                        String progress = i + " %";
                        loadProgressText.setText(progress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(tag, "onProgressChanged = " + e.getMessage());
                }
            }
        };

        // Non-positive layout sizes fall back to the page's own width or height.
        int height = layoutHeight <= 0 ? cartoonPage.getHeight() : layoutHeight;
        loadTask.getParam().putString("uuid", cartoonPage.getUrl());//将图片的地址set进当前的task
        loadTask.setImgWidth(layoutWidth <= 0 ? cartoonPage.getWidth() : layoutWidth);
        loadTask.setImgHeight(height);
        // Pages taller than the screen are decoded at a reduced scale, e.g. 4000 on a 1920 screen
        // gives ceil(2.08) = 3.
        if (height > screenHeight) {
            int size = (int) Math.ceil(height * 1.0f / screenHeight);
            loadTask.setBitmapInSampleSize(size);
        }
        Logger.e(tag, "mScreenHeight = " + screenHeight + ",h = " + height);

        // Later requests get larger priority numbers than earlier ones.
        loadTask.setPriority(requestCounter.incrementAndGet());
        loadTask.execute();
    }

    private void clearImages() {
        verticalImage.setImageBitmap(null);
        horizontalPager.setImageBitmap(null);
        currentImage = null;
    }



}
