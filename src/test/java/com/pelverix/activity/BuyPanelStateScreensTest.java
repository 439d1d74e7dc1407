package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The buy panel that the buy screens and the reader copy: only the views of its shown state show. */
@RunWith(RobolectricTestRunner.class)
public class BuyPanelStateScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * A book sold whole, bought from its reader with too few coins: the recharge panel shows the
     * book's price and balance, without the reward lines or the pay-type list beside them;
     * changing the pay type shows the pay-type list in place of the recharge levels.
     */
    @Test
    public void theReadersRechargePanelForAWholeBookShowsOnlyItsOwnLines() throws Exception {
        loggedInMember(10);
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1009", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("陈默")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(2000);
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        assertTrue(idleUntil(() -> reader.findViewById(R.id.act_signle_buy_include_child_layout).isShown()));
        assertTrue(shownTexts(reader.findViewById(R.id.act_signle_buy_include_child_layout)).contains("购买：《刀客传》|100金币|"));
        assertFalse(reader.findViewById(R.id.act_r2a_top_layout_rt_4_balance).isShown());
        assertFalse(reader.findViewById(R.id.act_r2a_pay_type_lst).isShown());

        // Changing the pay type swaps the recharge levels for the pay-type list.
        reader.findViewById(R.id.act_r2a_pay_type_name).performClick();
        assertTrue(idleUntil(() -> reader.findViewById(R.id.act_r2a_pay_type_lst).isShown()));
        assertFalse(shownTexts(reader.findViewById(R.id.act_signle_buy_include_child_layout)).contains("600金币"));
    }
}
