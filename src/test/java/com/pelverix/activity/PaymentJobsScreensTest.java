package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recharge, buying and VIP, each from its screen, on the server stand-in (pay stand-ins unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
    }

    /** The VIP screen's coloured head holds the member's name and VIP state. */
    @Test
    public void theVipScreensHeadHoldsTheMember() throws Exception {
        loggedInMember(0);
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class,
                OpenVipActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup().get();
        assertTrue(idleUntil(() -> text(vip, R.id.act_open_vip_cur_price).endsWith("元")));
        assertEquals("Reader|你还不是VIP哦|", shownTexts(vip.findViewById(R.id.header_open_vip_layout)));
    }

    /**
     * Without coins, 刀客传's buy dialog opens the recharge panel, whose list, as high as its
     * levels two to a row, shows the three coin levels that cover the book.
     */
    @Test
    public void theReadersRechargePanelShowsItsLevelsTwoToARow() throws Exception {
        loggedInMember(0);
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1009", "陈默");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        final View levels = reader.findViewById(R.id.act_r2a_recharge_lv);
        assertTrue(idleUntil(() -> levels.isShown() && shownTexts(levels).contains("600金币")));
        String shown = laidOutTexts(reader.findViewById(R.id.act_signle_buy_include_child_layout));
        assertTrue(shown, shown.contains("|600金币|") && shown.contains("|3000金币|") && shown.contains("|9800金币|"));
    }

    /** 充值's payment row drops the other ways on white rows over the levels (they were see-through). */
    @Test
    public void theRechargeScreensOtherPaymentWaysStandOnWhiteRows() throws Exception {
        loggedInMember(0);
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class).setup().get();
        final View row = recharge.findViewById(R.id.act_r1_pay_type_selected_layout);
        assertTrue(idleUntil(() -> "微信|".equals(shownTexts(row))));
        row.performClick();
        ListView ways = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.act_goldcoin_recharge_pay_type_lv);
        View alipay = ways.getAdapter().getView(ways.getHeaderViewsCount(), null, ways);
        assertEquals("支付宝|", shownTexts(alipay));
        assertEquals(0xFFFFFFFF, groundOf(alipay));
    }

    /** The colour that v, laid out 480 wide, draws at its top right corner, where none of its words stand. */
    static int groundOf(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, 480, v.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(480, v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot.getPixel(479, 0);
    }

    /** 刀客传's buy dialog, and without coins its recharge panel, are white over the book's page (they were see-through). */
    @Test
    public void theReadersBuyDialogAndRechargePanelAreWhite() throws Exception {
        loggedInMember(0);
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1009", "陈默");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View dialog = reader.findViewById(R.id.act_signle_buy_include_child_buy_dialog_content);
        assertTrue(idleUntil(() -> dialog.isShown() && shownTexts(dialog).contains("购买：《刀客传》")));
        assertEquals(0xFFFFFFFF, groundOf(dialog));
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        final View panel = reader.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        assertEquals(0xFFFFFFFF, groundOf(panel));
    }
}
