package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import server.User;

/** 我的 → 设置: the rows the other settings tests leave, each run from the app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** A temporary user's 登录 under the settings logs a member in; the settings close saying 登录成功. */
    @Test
    public void aTemporaryUsersLoginFromTheSettingsLogsInAndClosesTheSettings() throws Exception {
        registerAuthenticator();
        AppPreferences.setUserInfo2(null, "test");
        User u = new User("200001");
        u.account = u.phone = "13900000001";
        u.password = "secret1";
        backend.data.users.put(u.id, u);
        SettingActivity settings = settingsFromMyPage();
        assertTrue(idleUntil(() -> AppPreferences.getUserInfo() != null && AppPreferences.getUserInfo().isTempUser()));
        withText(settings.getWindow().getDecorView(), "登录").performClick();
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class, asked).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        ((EditText) login.findViewById(R.id.act_login_after_usr_edit)).setText(u.phone);
        ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).setText(u.password);
        login.findViewById(R.id.act_login_after_sx_submit).performClick();
        assertTrue(idleUntil(login::isFinishing));
        shadowOf(settings).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(idleUntil(() -> "登录成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(settings.isFinishing());
        assertEquals(u.id, AppPreferences.getUserInfo().getUserID());
    }

    /** 我的 → 设置 → 设置书籍下载目录 on a phone with a memory card (the settings offer the row only then). */
    private static ChoiceDevInfoActivity downloadPlaces(File phone, File card) throws Exception {
        phone.mkdirs();
        card.mkdirs();
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("phone", phone, "内部存储", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD卡", Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        ShadowStatFs.registerStats(phone, 100000, 90000, 90000);
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        SettingActivity settings = settingsFromMyPage();
        final ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        assertTrue(idleUntil(() -> rows(rows).contains("|关于我们|设置书籍下载目录|")));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).equals("设置书籍下载目录|")) {
                rows.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(ChoiceDevInfoActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** The row of the places list that starts with the path. */
    private static View place(ChoiceDevInfoActivity places, String path) throws Exception {
        final ListView list = (ListView) places.findViewById(R.id.act_font_style_list_lv);
        assertTrue(idleUntil(() -> laidOutTexts(list).contains(path)));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).startsWith(path)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(path + " not in " + laidOutTexts(list));
    }

    /** The colour of the place's words, which tells the chosen place. */
    private static int colourOf(ChoiceDevInfoActivity places, String path) throws Exception {
        return ((TextView) place(places, path).findViewById(R.id.item_user_center_row_tv)).getCurrentTextColor();
    }

    /**
     * On a new install both places show with their free room, the phone's chosen; the card, chosen and confirmed,
     * takes the kept chapters and the app reads them there (no place was kept before a first move, so nothing showed
     * chosen and the move did nothing; after a move the app looked beside the AIReader folder that the move fills).
     */
    @Test
    public void theMemoryCardChosenAsTheDownloadPlaceTakesTheBooks() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard1");
        File kept = new File(PathUtil.getOnlinePath(), "kept.txt");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        ChoiceDevInfoActivity places = downloadPlaces(phone, card);
        int chosen = colourOf(places, phone.getPath());
        assertTrue(chosen != colourOf(places, card.getPath()));
        ListView list = (ListView) places.findViewById(R.id.act_font_style_list_lv);
        assertTrue(laidOutTexts(list).endsWith("|" + phone.getPath() + "\u3000\u3000(351MB)|" + card.getPath() + "\u3000\u3000(195MB)|"));
        View row = place(places, card.getPath());
        list.performItemClick(row, list.getPositionForView(row), 0);
        View asked = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shownTexts(asked).startsWith("切换目录|"));
        withText(asked, "确定").performClick();
        assertTrue(idleUntil(() -> "移动成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(card.getPath(), AppPreferences.getAppRootDir());
        assertEquals(card.getPath() + "/" + PathUtil.getAppDirName() + "online/", PathUtil.getOnlinePath());
        assertTrue(new File(PathUtil.getOnlinePath(), "kept.txt").exists());
        assertTrue(idleUntil(() -> colourOf(places, card.getPath()) == chosen));
    }
}
