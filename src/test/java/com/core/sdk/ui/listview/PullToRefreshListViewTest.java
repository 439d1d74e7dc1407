/*
 * Gives the list a three-item adapter, a counting refresh listener and a real 480 by 2000 layout.
 * It then calls onScrollStateChanged directly with the idle state to stand for a scroll that stops
 * at the end. The checks are that a second stop while the load is pending does not ask again, and
 * that setBottomRefreshComplete lets the next stop ask for another page.
 */
package com.core.sdk.ui.listview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reaching the end of the list asks for the next page once, until that load completes. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    /**
     * An instance field, so the anonymous listener can increment it. A new test instance resets it
     * to zero.
     */
    private int bottomLoads = 0;

    @Test
    public void endOfTheListLoadsMoreOnceUntilComplete() {
        PullToRefreshListView list = new PullToRefreshListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        list.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onTopRefresh() {
            }

            @Override
            public boolean onBottomRefresh() {
                bottomLoads++;
                return true;
            }
        });
        // Measuring and laying out gives the list children and a visible range that can reach the
        // last item; the idle calls below rely on that.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second stop comes while the first load is still pending, so the count stays at 1.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, bottomLoads);

        // Marking the load complete lets the next idle stop at the end ask for the next page.
        list.setBottomRefreshComplete();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, bottomLoads);
    }
}
