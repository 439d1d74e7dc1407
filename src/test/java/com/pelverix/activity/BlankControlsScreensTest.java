package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Controls that a screen gives a tap, shown with their picture or word so that a user can see and tap them. */
@RunWith(RobolectricTestRunner.class)
public class BlankControlsScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The authenticator that the manifest declares, registered as at install. */
    @Before
    public void installed() throws Exception {
        registerAuthenticator();
    }

    private static boolean seen(View v) {
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** 我的上传 (已上传, 待上传): its tabs leave the screen to their pages, its back button shows, and a tap on it closes the screen. */
    @Test
    public void theUploadScreensBackButtonShowsAndClosesIt() throws Exception {
        member("13800000091");
        final UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        final View back = upload.findViewById(R.id.act_user_upload_back);
        assertTrue(idleUntil(() -> seen(back)));
        View tabs = upload.findViewById(R.id.act_user_upload_indicator), screen = upload.getWindow().getDecorView();
        assertTrue(tabs.getHeight() + " of " + screen.getHeight(), tabs.getHeight() < screen.getHeight() / 4);
        back.performClick();
        assertTrue(upload.isFinishing());
    }

    /** A chapter's discussions: the pen beside 发布话题 shows, and a tap on it opens the new-topic screen. */
    @Test
    public void aChapterDiscussionsPenShowsAndOpensANewTopic() throws Exception {
        loggedInMember(0);
        final BookReadChapterDiscussActivity discuss = Robolectric.buildActivity(BookReadChapterDiscussActivity.class,
                BookReadChapterDiscussActivity.createIntent(ctx, "1", "第一章", "1001", "海边的书店", "")).setup().get();
        final View pen = discuss.findViewById(R.id.act_book_read_chapter_discuss_bottom_iv);
        assertTrue(idleUntil(() -> seen(pen)));
        pen.performClick();
        assertTrue(idleUntil(() -> {
            for (Intent i; (i = shadowOf(discuss).getNextStartedActivity()) != null; ) {
                if (BookReadChapterDiscussAddActivity.class.getName().equals(i.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** 充值: the payment row shows the way chosen, and a tap on it lists the other ways, whose pick it then shows. */
    @Test
    public void theRechargeTabsPaymentRowShowsItsWayAndATapListsTheOthers() throws Exception {
        loggedInMember(0);
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("tab_index", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final View row = main.findViewById(R.id.act_r1_pay_type_selected_layout);
        assertTrue(idleUntil(() -> seen(row) && shownTexts(row).length() > 1));
        String chosen = shownTexts(row);
        row.performClick();
        final PopupWindow ways = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(ways != null && idleUntil(() -> ways.isShowing() && rows((ListView) ways.getContentView().findViewById(R.id.act_goldcoin_recharge_pay_type_lv)).length() > 0));
        ListView list = (ListView) ways.getContentView().findViewById(R.id.act_goldcoin_recharge_pay_type_lv);
        assertEquals("微信|", chosen);
        assertEquals("支付宝|", rows(list));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertTrue(shownTexts(row), idleUntil(() -> "支付宝|".equals(shownTexts(row))));
    }

    /** 夜雨声's player: 播放列表 and 定时 stand within the screen under the play buttons, and 播放列表 opens the episodes. */
    @Test
    public void theAudioPlayersListAndTimerButtonsShowAndTheListOpens() throws Exception {
        loggedInMember(0);
        BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(ctx, "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        final AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        Robolectric.buildService(AudioPlayService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        assertTrue(idleUntil(() -> shownTexts(player.getWindow().getDecorView()).contains("夜雨声|周野|")));
        final View controls = player.findViewById(R.id.act_audio_play_view);
        final View list = withText(controls, "播放列表");
        final View timer = withText(controls, "定时");
        assertTrue(idleUntil(() -> seen(list) && seen(timer)));
        list.performClick();
        assertEquals(AudioPlayListActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
