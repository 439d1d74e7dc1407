/*
 * Drives app screens under Robolectric by tapping image buttons that have no text, found by their
 * content description, and then checks what each tap did: a field emptied, rows listed, the
 * activity finishing, a dialog shown or closed, or the next activity started. tapImage and
 * findImage walk a view tree depth first and click the first matching picture whose click reaches
 * a listener. Each test builds its screen with Robolectric or with the inherited helpers
 * (openImported, loggedInMember, registerAuthenticator). Results that come from the backend or
 * from background work are awaited with idleUntil before the next tap.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.model.Book;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import server.Community;
import server.User;

/**
 * The image buttons that the screens' code names only by their taps: each shows its picture, and a
 * tap on it does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageButtonLabelsScreensTest extends ScreenServer {

    /**
     * The Robolectric application, used for the cache folder that test files are written to and
     * for building the screens' intents.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Taps the shown picture named by the word, or the nearest of its parents that takes taps. */
    static void tapImage(View v, String word) {
        // The assertion fails, with the word in its message, when no visible described picture is
        // found or when every match's click reached no listener.
        assertTrue(word + " shown as a picture", findImage(v, word));
    }

    /**
     * Depth first, in child order. A match whose performClick returns false does not stop the
     * search: the caller's loop goes on to the next sibling, so a later picture with the same
     * description can still be tapped.
     */
    private static boolean findImage(View v, String word) {
        // Only the view's own visibility is checked. Because the walk starts at the given root and
        // prunes here, descendants of a hidden or gone view are never reached.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A described ImageView with no drawable shows nothing, so it is not taken for the button.
        if (v instanceof ImageView && word.equals(v.getContentDescription())
                && ((ImageView) v).getDrawable() != null) {
            // Climbs to the nearest clickable ancestor, since the listener often sits on a
            // wrapping layout. The climb stops at the root, whose parent is not a View, and that
            // root is clicked even if it is not clickable.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        // The instanceof test in the condition ends the loop at once for a leaf view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (findImage(((ViewGroup) v).getChildAt(i), word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports a two-paragraph UTF-8 text file. 清除 must empty the typed word, 搜索 for 灯塔 (found only
     * in the second paragraph) must list at least one hit, and 返回 must finish the search screen.
     */
    @Test
    public void theReadersSearchSearchesClearsAndGoesBack() throws Exception {
        File file = new File(ctx.getCacheDir(), "mist.txt");
        java.nio.file.Files.write(file.toPath(), "第一段，清晨的雾还没有散去。\n第二段，海边的灯塔亮了。\n".getBytes("UTF-8"));
        BookReadingActivityNew reader = openImported(file);
        BookReadSearchActivity search = openFullTextSearch(reader);
        View screen = search.getWindow().getDecorView();
        EditText edit = (EditText) search.findViewById(R.id.layout_actionbar_search_edittext);
        edit.setText("雾");
        tapImage(screen, "清除");
        assertEquals("", edit.getText().toString());
        edit.setText("灯塔");
        tapImage(screen, "搜索");
        final ListView hits = (ListView) search.findViewById(R.id.layout_reader_search_lv);
        // The adapter is null until the search has set one, so it is checked before its count.
        assertTrue(idleUntil(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0));
        tapImage(screen, "返回");
        assertTrue(search.isFinishing());
    }

    /**
     * Puts reading progress for book 1001 under the member's id on the backend, then reaches the
     * cloud shelf's search through the category screen's action bar. The started intent is fed to
     * the search activity so that it gets the same extras.
     */
    @Test
    public void theCloudShelfsSearchSearchesClearsAndGoesBack() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("bookid", "1001");
        elsewhere.addProperty("totalPercent", 25.0);
        elsewhere.addProperty("lastReadDate", "2026-01-02 10:00:00");
        // Progress is keyed by book id, here "1001", with the percent and last-read date the shelf
        // reads.
        Community.of(backend).kept(me.id).progress.put("1001", elsewhere);
        UserCloudBookShelfCategoryActivity categories = Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup().get();
        categories.onActionBarClick(null);
        Intent next = shadowOf(categories).getNextStartedActivity();
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class, next).setup().get();
        View screen = search.getWindow().getDecorView();
        EditText edit = (EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word);
        edit.setText("海");
        tapImage(screen, "清除");
        assertEquals("", edit.getText().toString());
        edit.setText("星河");
        tapImage(screen, "搜索");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        // Waits until a laid-out row of the results holds 星河旅人.
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        tapImage(screen, "返回");
        assertTrue(search.isFinishing());
    }

    /**
     * 搜索 is tapped while the field is still empty, which must raise the toast asking for a
     * keyword. The clear button is checked after that.
     */
    @Test
    public void myLibrarysSearchAsksForAWordAndClearsIt() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        PrivateLibraryActivity library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                PrivateLibraryActivity.newIntent(ctx, me.id, 0)).setup().get();
        View screen = library.getWindow().getDecorView();
        tapImage(screen, "搜索");
        assertTrue(idleUntil(() -> ShadowToast.showedToast("请输入搜索关键字!")));
        EditText edit = (EditText) library.findViewById(R.id.act_private_library_search_edi);
        edit.setText("港口");
        tapImage(screen, "清除");
        assertEquals("", edit.getText().toString());
    }

    /**
     * Only back is checked here: a member must be logged in for the VIP screen to open, and 返回
     * must finish it.
     */
    @Test
    public void theVipScreensBackGoesBack() throws Exception {
        loggedInMember(0);
        OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        tapImage(vip.getWindow().getDecorView(), "返回");
        assertTrue(vip.isFinishing());
    }

    /**
     * The page's query carries hostsdk=fullscreen, and the screen must then show its own 返回
     * picture, which closes it.
     */
    @Test
    public void aFullScreenPageShowsItsOwnBackThatCloses() throws Exception {
        String bag = app.api.ApiClient.toResourceUrl("/page/spa/bookBag.html?hostsdk=fullscreen&bagId=1");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(ctx, "书包", bag, false)).setup().get();
        tapImage(page.getWindow().getDecorView(), "返回");
        assertTrue(page.isFinishing());
    }

    /**
     * laidOutTexts joins the texts with "|". The first privilege is awaited, and the other three
     * must then be in the same list.
     */
    @Test
    public void theVipZoneListsAllItsPrivileges() throws Exception {
        VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class, VIPZoneActivity.newIntent(ctx)).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("免广告畅读|")));
        assertTrue(laidOutTexts(list), laidOutTexts(list).contains("|尊贵身份|") && laidOutTexts(list).contains("|全场八折|")
                && laidOutTexts(list).contains("|免费补签|"));
    }

    /**
     * The exchange field empties once the redemption has been answered, so that is what is waited
     * for. The result dialog is then the latest one, and its 关闭 picture must hide it.
     */
    @Test
    public void theExchangesResultClosesByItsCloseButton() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup().get();
        final EditText code = (EditText) exchange.findViewById(R.id.act_exchange_center_code_edi);
        code.setText("READ2026GIFT");
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        assertTrue(idleUntil(() -> code.getText().length() == 0));
        Dialog result = ShadowDialog.getLatestDialog();
        tapImage(result.getWindow().getDecorView(), "关闭");
        assertTrue(!result.isShowing());
    }

    @Test
    public void theReadingTimeExchangesBackGoesBack() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        final ReadTimeExChangeActivity exchange = Robolectric.buildActivity(ReadTimeExChangeActivity.class,
                ReadTimeExChangeActivity.createIntent(ctx)).setup().get();
        // Back is tapped only after the weekly reading time has loaded.
        assertTrue(idleUntil(() -> shownTexts(exchange.getWindow().getDecorView()).contains("本周阅读时长")));
        tapImage(exchange.getWindow().getDecorView(), "返回");
        assertTrue(exchange.isFinishing());
    }

    /**
     * A member who has read nothing must see 暂无数据 under reading kinds and zero for both books read
     * and hours.
     */
    @Test
    public void aReadingRecordWithoutReadKindsSaysItHasNone() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        UserExperienceActivityNew record = Robolectric.buildActivity(UserExperienceActivityNew.class,
                UserExperienceActivityNew.createIntent(ctx)).setup().get();
        final View face = record.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("已陪伴您度过")));
        assertTrue(shownTexts(face), shownTexts(face).contains("我的阅读类型|暂无数据|"));
        assertTrue(shownTexts(face), shownTexts(face).contains("|看过的书|0|阅读时长(小时)|0|"));
    }

    @Test
    public void myHomePageNamesItsCounts() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, me.id)).setup().get();
        final View face = page.getWindow().getDecorView();
        // All three counts must show as 0, next to their labels, in this order.
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|阅读时长(小时)|0|看过的书|0|获得的赞|0|")));
    }

    /**
     * Builds the book locally with just an id and a title. 分享 must show a dialog, which is
     * dismissed before the next tap, and 书评区 must start the web view. Back is checked on a newly
     * built end screen.
     */
    @Test
    public void theBookEndsButtonsShowAndDoWhatTheySay() throws Exception {
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("海边的书店");
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                BookReCommendationActivity.newIntent(ctx, book)).setup().get();
        tapImage(end.getWindow().getDecorView(), "分享");
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        tapImage(end.getWindow().getDecorView(), "书评区");
        assertEquals(WebViewActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        end = Robolectric.buildActivity(BookReCommendationActivity.class, BookReCommendationActivity.newIntent(ctx, book)).setup().get();
        tapImage(end.getWindow().getDecorView(), "返回");
        assertTrue(end.isFinishing());
    }

    @Test
    public void todaysReadingNamesItsShelfEntryAndCloses() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        TodayReadingActivity today = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(ctx)).setup().get();
        View screen = today.getWindow().getDecorView();
        // The shelf entry is a text, so clickText is used, and it must start the recommend-and-add
        // screen. 关闭 is a picture.
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "今日已加入书架"));
        assertEquals(BookShelfRecommendAddActivity.class.getName(), shadowOf(today).getNextStartedActivity().getComponent().getClassName());
        tapImage(screen, "关闭");
        assertTrue(today.isFinishing());
    }

    @Test
    public void theNoteEditorGoesBackWithoutANote() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(ctx, "1001")).setup().get();
        // An empty expected text waits for any first page to be shown.
        assertTrue(ReaderScreensTest.opened(reader, ""));
        // A long press on a line selects it; 笔记 opens the note editor.
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_notes).performClick();
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        // The note editor's back is a text, so clickText is used instead of tapImage.
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(editor.getWindow().getDecorView(), "返回"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theReadersMenuLeavesTheBookByItsBack() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(ctx, "1001")).setup().get();
        // Gives the book three seconds to load before the menu key opens the bottom menu. Only the
        // menu's own subtree is searched for 返回.
        MainScreensTest.idle(3000);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        tapImage(reader.findViewById(R.id.layout_reader_bottom_menu_root), "返回");
        // leaving a book that is not on the shelf asks to put it there first
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("喜欢本书就放入书架吧！")));
    }

    @Test
    public void theBatchPanelsCustomChaptersOpensTheChapterDownload() throws Exception {
        // 200 coins for a priced book. Book 1002's buy button opens the batch panel, and its 自定义章节
        // row must start the chapter download screen for a result.
        loggedInMember(200);
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(ctx, "1002")).setup().get();
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        assertTrue(shownTexts(batch), BookListAndAccountLabelsScreensTest.clickText(batch, "自定义章节"));
        assertEquals(BatchDownloadActivity.class.getName(),
                shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theReadAloudMenusChapterButtonsShowAndTurn() throws Exception {
        BookReadingActivityNew reader = readingAloud();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Runs main-looper tasks one at a time until the speech engine has been given some text,
        // so the read-aloud menu is tried only while speaking.
        while (shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A tap on the page's middle while it speaks shows the read-aloud menu.
        View page = reader.findViewById(R.id.act_book_reading_layout);
        // A down and an up at the page's centre, 50 ms apart and with no move, make a tap rather
        // than a long press.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2, page.getHeight() / 2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2, page.getHeight() / 2, 0));
        View menu = reader.findViewById(R.id.layout_reader_yuyin_menu_root);
        assertTrue(menu.isShown());
        // 下一章 must open the next chapter, whose page holds 第一座航标出现在第七天. 上一章 must then return to a
        // page holding 林舟醒来时.
        tapImage(menu, "下一章");
        assertTrue(ReaderScreensTest.opened(reader, "第一座航标出现在第七天"));
        tapImage(menu, "上一章");
        assertTrue(idleUntil(() -> page(reader).contains("林舟醒来时")));
    }
}
