/*
 * Robolectric tests that drive the user centre (tab 3 of MainActivity) and the screens it starts,
 * chaining activities by hand. Each test reads the intent a screen started from its shadow, builds
 * the next activity from it, and passes results back with receiveResult in the reverse order. The
 * field asked holds the last for-result request made by edit, so the home page can receive the
 * profile's result for that same intent. Outcomes are checked both on screen and in the backend's
 * data: User fields, Community kept lists and the sms map. Each test starts with no stored user.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.Community;
import server.User;

/** 我的 and the screens it starts: the profile and its account switch, the home page's collection, registering from the login banner, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ScreenServer {

    /**
     * Runs before each test: no stored user, hobby already chosen, and the authenticator
     * registered.
     */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
    }

    /** 我的 → the name → the member's home page. */
    private static ActivityController<PersonHomePageActivityNew> ownHomePage() throws Exception {
        // Tab 3 is the user centre, and clicking the name there starts the member's home page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        main.selectTab(3);
        main.findViewById(R.id.fg_usre_center_user_name).performClick();
        // Returns the controller rather than the activity, so callers can still drive its
        // lifecycle.
        return Robolectric.buildActivity(PersonHomePageActivityNew.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** What the home page's edit button asked for, to hand the profile's result back. */
    private ShadowActivity.IntentForResult asked;

    /** The home page's edit button: the profile screen it starts. */
    private UserEditPersonalDataActivity edit(final PersonHomePageActivityNew home) throws Exception {
        // Drains every for-result request already queued, so the one read after the click is the
        // edit button's. The loop body is empty on purpose.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // what the main screen started before
        }
        home.findViewById(R.id.act_person_hp_experience_new).performClick();
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // A one-element array lets the lambda store the request it found, since a lambda can only
        // capture effectively final locals.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivityForResult()) != null));
        // Saved in the field so a test can later hand the profile's result back for this exact
        // intent.
        asked = next[0];
        return Robolectric.buildActivity(UserEditPersonalDataActivity.class, next[0].intent).setup().get();
    }

    @Test
    public void aGenderAndSignatureSavedFromTheHomePageShowOnItAndInTheProfile() throws Exception {
        // The member starts with 男 shown as the gender.
        User u = loggedInMember(0);
        final PersonHomePageActivityNew home = ownHomePage().get();
        UserEditPersonalDataActivity profile = edit(home);
        assertEquals("男", text(profile, R.id.act_tv_personal_sex));
        profile.findViewById(R.id.act_tv_personal_sex).performClick();
        // Choosing 女 in the gender dialog, then saving, must set the backend user's gender to 2
        // and its intro to the typed signature.
        assertTrue(UserJobScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女"));
        ((EditText) profile.findViewById(R.id.act_edit_personal_signature)).setText("Reading at night");
        assertTrue(UserJobScreensTest.clickText(profile.getWindow().getDecorView(), "保存"));
        // Save finishes the profile screen, and the backend is checked only after that.
        assertTrue(idleUntil(profile::isFinishing));
        assertEquals(2, u.gender);
        assertEquals("Reading at night", u.intro);
        // Hands RESULT_OK back to the home page for the saved request, so the page can reload. The
        // name and signature must then show next to each other.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> shownTexts(home.getWindow().getDecorView()).contains("|Reader|Reading at night|")));

        // A second edit opens a new profile screen, which must show the saved gender and
        // signature.
        UserEditPersonalDataActivity again = edit(home);
        assertEquals("女", text(again, R.id.act_tv_personal_sex));
        assertEquals("Reading at night", text(again, R.id.act_edit_personal_signature));
    }

    @Test
    public void anotherAccountLoggedInFromTheProfileShowsItsOwnBalanceInTheUserCentre() throws Exception {
        // Member a has 50 coins, shown as "|金币|50|", and 7 beans, shown as "（7）".
        User a = loggedInMember(50);
        a.bean = 7;
        // Second account b is put in the backend's users under its id, with the phone number as
        // its account and 3 coins.
        User b = new User("200002");
        b.account = b.phone = "13900000002";
        b.password = "secret2";
        b.nickName = "Second";
        b.coin = 3;
        backend.data.users.put(b.id, b);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        main.get().selectTab(3);
        final ListView centre = (ListView) main.get().findViewById(R.id.fg_user_center_list_view);
        // Waits until the centre shows a's name, bean count and coin count together.
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Reader|") && laidOutTexts(centre).contains("|我的金豆（7）|")
                && laidOutTexts(centre).contains("|金币|50|")));
        main.get().findViewById(R.id.fg_usre_center_user_name).performClick();
        PersonHomePageActivityNew home = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The main screen is paused while the home page, the profile and the login run, and it is
        // resumed once they are done.
        main.pause();
        UserEditPersonalDataActivity profile = edit(home);
        // The account switch must start LoginActivityNew for a result.
        assertTrue(UserJobScreensTest.clickText(profile.getWindow().getDecorView(), "切换账号"));
        ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(LoginActivityNew.class.getName(), login.intent.getComponent().getClassName());
        logIn(b);
        // Returning RESULT_OK from the login must make the profile finish at once, with no wait.
        shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(profile.isFinishing());
        home.finish();
        main.resume();
        // After resume the centre must show b's name and its 3 coins.
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Second|") && laidOutTexts(centre).contains("|金币|3|")));
        // b has no beans set, so the bean row shows no count in brackets but does show the
        // exchange entry.
        assertTrue(laidOutTexts(centre), idleUntil(() -> laidOutTexts(centre).contains("|我的金豆|兑换提现|")));
    }

    @Test
    public void aBookDeletedFromTheHomePagesCollectionLeavesItAndTheServers() throws Exception {
        // The member's kept collection holds books 1001 and 1002, which the screen shows as the
        // two titles awaited below.
        User u = loggedInMember(0);
        Community.Kept kept = Community.of(backend).kept(u.id);
        kept.collectedBooks.add("1001");
        kept.collectedBooks.add("1002");
        final PersonHomePageActivityNew home = ownHomePage().get();
        // The collect card starts the list screen, which is built from the intent it started.
        home.findViewById(R.id.head_ph_card_user_collect).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));
        final NewBookListActivity collected = Robolectric.buildActivity(NewBookListActivity.class, next[0]).setup().get();
        final View screen = collected.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("星河旅人") && laidOutTexts(screen).contains("星辰之下")));
        // a book ticked, then left by going back out of the edit mode, isn't deleted with the next one
        assertTrue(UserJobScreensTest.clickText(screen, "编辑"));
        // The first tick marks 1002 in edit mode.
        tick(screen, "星辰之下");
        // The back key leaves edit mode. Entering edit mode again must not carry that tick over.
        collected.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(UserJobScreensTest.clickText(screen, "编辑"));
        tick(screen, "星河旅人");
        // Only 1001 is ticked now, so deleting and confirming must remove it alone.
        assertTrue(UserJobScreensTest.clickText(screen, "删除"));
        assertTrue(UserJobScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        // 1001 must leave the backend's kept list and then the screen, while 1002 stays in both.
        assertTrue(idleUntil(() -> !kept.collectedBooks.contains("1001")));
        assertTrue(idleUntil(() -> !laidOutTexts(screen).contains("星河旅人") && laidOutTexts(screen).contains("星辰之下")));
        assertTrue(kept.collectedBooks.contains("1002"));
    }

    /** Your own home page's 关注的书评区 row opens the book's community page over https. */
    @Test
    public void aReviewAreaRowOnYourOwnHomePageOpensTheBooksCommunityPageOverHttps() throws Exception {
        // Sets up a member who read book 1001 elsewhere, so the home page lists that book's review
        // area.
        memberWhoReadElsewhere("1001");
        final PersonHomePageActivityNew home = ownHomePage().get();
        final View screen = home.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("|关注的书评区|星河旅人|")));
        // Drains the activities started so far, so the next intent read is the one the row click
        // starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the main screen started before
        }
        ((View) withText(screen, "星河旅人").getParent()).performClick();
        // The started intent carries the page address in its "url" extra.
        String url = shadowOf(home).getNextStartedActivity().getStringExtra("url");
        // The address must use https and name book 1001 with checkToken=1.
        assertTrue(url, url.startsWith("https://") && url.contains("/client/community/home/1001?checkToken=1"));
    }

    /**
     * Climbs from the title's view up to the row that is a direct child of the ListView, then
     * clicks that row as an item at its own position.
     */
    private static void tick(View screen, String title) {
        View row = withText(screen, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    @Test
    public void aPhoneRegisteredFromTheUserCentresLoginBannerShowsItsNameThere() throws Exception {
        // Starts with no stored user, so the centre shows the temporary-account header with its
        // login button.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        main.get().selectTab(3);
        final ListView centre = (ListView) main.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("临时账户|登录|")));
        // The header click starts the login for a result, and main is paused while the login chain
        // runs.
        main.get().findViewById(R.id.layout_user_center_header_tmp_user).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause();
        final LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class, asked.intent).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        // The protocol box is ticked first, and then the login switches to the mobile-number form.
        login.findViewById(R.id.act_login_for_mobile).performClick();
        ((EditText) login.findViewById(R.id.act_login_edit_tel)).setText("13912345678");
        // Asking for the code must put an entry for the number in the backend's sms map, and the
        // code is read from there.
        login.findViewById(R.id.act_login_ob_verify_btn).performClick();
        assertTrue(idleUntil(() -> backend.data.sms.containsKey("13912345678")));
        ((EditText) login.findViewById(R.id.act_login_edit_verify)).setText(backend.data.sms.get("13912345678"));
        // A new phone number leads from the login to the new-password screen, started for a
        // result.
        login.findViewById(R.id.act_login_action_btn).performClick();
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivityForResult()) != null));
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class, next[0].intent).setup().get();
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_input)).setText("pass123");
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_inputrepeat)).setText("pass123");
        password.findViewById(R.id.bt_act_newpwd_writ_complete).performClick();
        assertTrue(idleUntil(password::isFinishing));
        // The password screen's result code and intent are forwarded to the login. The login's own
        // result is then forwarded to main, for the request it started.
        shadowOf(login).receiveResult(next[0].intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        assertTrue(idleUntil(login::isFinishing));
        shadowOf(main.get()).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        main.resume();
        // The new account's name is 用户 plus the number's last four digits: 13912345678 gives
        // 用户5678.
        assertTrue(laidOutTexts(centre), idleUntil(() -> laidOutTexts(centre).startsWith("用户5678|")));
    }
}
