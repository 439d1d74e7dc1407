/*
 * Checks that a WrapRecyclerView with one header view builds the holder class that each
 * SignDetailCardAdapter item registers, and that it reports taps by the item's index in that
 * adapter. The list gets its header, click listener and adapter, and is then measured and laid out
 * so it creates holders. Holders are looked up by list position, where the header takes position
 * 0. A tap on the last row must report the adapter index.
 */
package com.pelverix.ah3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.ui.holder.BlankHolder3;
import app.ui.holder.SignCardSubHolder;

import com.pelverix.R;
import com.pelverix.adapter.SignDetailCardAdapter;
import com.pelverix.model.Divider;
import com.pelverix.model.SectionHeader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-in page's list: each item is bound to the holder that its data class registers, below
 * a header, and a tap reports the item's position in the adapter, not in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class WrapRecyclerViewTest {

    @Test
    public void itemsAreBoundToTheirHoldersAndTapsReportAdapterPositions() {
        Context ctx = RuntimeEnvironment.getApplication();
        WrapRecyclerView list = new WrapRecyclerView(ctx);
        SignDetailCardAdapter adapter = new SignDetailCardAdapter(ctx);
        adapter.addItem(new SectionHeader("做任务 领福利", "金豆可用于提现"), null);
        adapter.addItem(new Divider(), null);
        // Built with a title only, so its description view is expected to be GONE below.
        adapter.addItem(new SectionHeader("更多精彩"), null);
        // Holds the positions the listener receives, in call order; final so the anonymous
        // listener can add to it.
        final List<Integer> taps = new ArrayList<Integer>();
        // The header takes list position 0, which moves every adapter item down by one in the
        // list.
        list.addHeaderView(new TextView(ctx));
        list.setOnItemClickListener(new WrapRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                taps.add(position);
            }
        });
        list.setAdapter(adapter);
        // Exact measure specs and a layout pass make the RecyclerView create and bind holders; the
        // 2000-pixel height lets all four rows be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        // List position 1 holds the adapter's first item, the two-line SectionHeader.
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof SignCardSubHolder);
        // The Divider at list position 2 binds to BlankHolder3.
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof BlankHolder3);
        View last = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("更多精彩", ((TextView) last.findViewById(R.id.item_sign_detail_card_sub_title)).getText().toString());
        assertEquals(View.GONE, last.findViewById(R.id.item_sign_detail_card_sub_desc).getVisibility());

        // The tapped row is at list position 3, but the listener gets 2, its index in
        // SignDetailCardAdapter without the header.
        last.performClick();
        assertEquals(2, (int) taps.get(0));
    }
}
