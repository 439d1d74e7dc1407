/*
 * Rolls a ViewSwitcher through the BulletinItem list of a SelectableList every six seconds and
 * sets the list's selected item to the one on screen. findViews sets up the switcher. refresh
 * cancels any pending tick, loads item 0 into the current view and item 1 into the hidden one,
 * then queues the first tick. Each tick with a non-empty list flips the switcher, selects the new
 * current item, preloads the following one and queues the next tick, until onRecycle removes it.
 * bindData does nothing here, so content changes only through refresh.
 */
package app.ui.holder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.download.CoverLoadTask;
import com.pelverix.model.BulletinItem;
import com.pelverix.model.SelectableList;
import com.pelverix.util.PathUtil;
import com.yc.mxxs.R;
import commonutil.Md5Util;

import java.util.List;

public class HotRollingHolder extends BaseItemHolder<SelectableList> {

    ViewSwitcher switcher;

    LayoutInflater inflater;
    /**
     * Delay between rolls, six seconds.
     */
    private final int delayMs = 6 * 1000;
    /**
     * Copied from the list size on each load; rolls are queued only while it exceeds one.
     */
    private volatile int itemCount = 0;
    /**
     * The what value of every roll message, used by both removeMessages and
     * sendEmptyMessageDelayed.
     */
    private final int msgScroll = 199;

    // index of the item shown in the current view
    private int shownIndex = 0;

    // rolls the switcher forward and preloads the following item into the hidden view
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Collapses duplicate ticks, so at most one roll stays pending.
            removeMessages(msg.what);
            if (msg.what == msgScroll) {
                // showNext makes the preloaded view current before its tag is read as the new
                // selection.
                switcher.showNext();
                SelectableList selectableList = getData();
                List<BulletinItem> viewList = selectableList.getLst();
                if (viewList == null || viewList.size() == 0) {
                    return;
                }
                shownIndex++;
                // Wrapping below the int limit keeps shownIndex + 1 from overflowing.
                if (shownIndex >= Integer.MAX_VALUE - 10) {
                    shownIndex = 0;
                }
                View nextView = switcher.getCurrentView();
                Object t = nextView.getTag();
                selectableList.setSelItem((BulletinItem) t);
                // Preloads the item after the visible one into the hidden view. With 3 items,
                // shownIndex 2 loads item 0.
                BulletinItem item2 = viewList.get((shownIndex + 1) % viewList.size());
                nextView = switcher.getNextView();
                showItem(item2.getTitle(), item2.getUrl(), nextView, item2);
                scheduleNext();
            }
        }
    };

    @Override
    public void findViews(View root) {
        // The root must contain the switcher id, or the setup calls below throw on null.
        switcher = (ViewSwitcher) root.findViewById(R.id.item_hot_11_view_switcher);
        switcher.setInAnimation(root.getContext(), R.anim.hot_in);
        switcher.setOutAnimation(root.getContext(), R.anim.hot_out);
        inflater = LayoutInflater.from(root.getContext());
        // The factory builds the two child views the switcher alternates between, each from the
        // rolling item layout.
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return inflater.inflate(R.layout.layout_vertical_rolling, null);
            }
        });
    }

    private void loadFirstItems() {
        try {
            SelectableList selectableItem = getData();
            List<BulletinItem> viewList = selectableItem.getLst();
            if (viewList == null || viewList.size() == 0) {
                return;
            }
            itemCount = viewList.size();
            shownIndex = 0;
            BulletinItem item1 = viewList.get(shownIndex);
            View tmpView = switcher.getCurrentView();
            showItem(item1.getTitle(), item1.getUrl(), tmpView, item1);
            // With one item nothing is preloaded and no roll is queued, so that item stays in
            // place.
            if (viewList.size() > 1) {
                BulletinItem item2 = viewList.get(shownIndex + 1);
                tmpView = switcher.getNextView();
                showItem(item2.getTitle(), item2.getUrl(), tmpView, item2);
                scheduleNext();
            }
            // After loading, the current view carries item 0, which becomes the selection.
            View nextView = switcher.getCurrentView();
            Object t = nextView.getTag();
            selectableItem.setSelItem((BulletinItem) t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showItem(String title, String url, View item, BulletinItem data) {
        TextView tv = (TextView) item.findViewById(R.id.item_hot_11_title_tv);
        tv.setText(title);
        item.setTag(data);
        ImageView coverView = (ImageView) item.findViewById(R.id.item_hot_11_tmp_iv);
        loadCover(url, coverView);
    }

    private void scheduleNext() {
        if (itemCount > 1) {
            handler.sendEmptyMessageDelayed(msgScroll, delayMs);
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        try {
            // Removing the pending tick stops the roll once the holder is recycled.
            handler.removeMessages(msgScroll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCover(String url, ImageView coverView) {
        String md5Name = Md5Util.toMd5(url);
        // The MD5 of the URL plus jpgx names the cache file, so one URL always reuses one file.
        String cachePath = PathUtil.getCachePath() + md5Name + "jpgx";
        CoverLoadTask task = new CoverLoadTask(coverView.getContext(), url, cachePath) {
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                super.onSuccess(bitmap);
                if (bitmap != null) {
                    this.iv.setImageBitmap(bitmap);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        };
        // The view set here is the one onSuccess draws into; a null bitmap leaves it unchanged.
        task.setIv(coverView).execute();
    }

    @Override
    public void refresh() {
        // Cancels any tick queued for the old list before loading, so the roll restarts from item
        // 0 with a full six-second wait.
        handler.removeMessages(msgScroll);
        loadFirstItems();
    }

    @Override
    public void bindData() {

    }
}
