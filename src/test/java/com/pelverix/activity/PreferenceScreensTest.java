package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import app.api.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The start's and the settings' preference jobs, run from the app's screens on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
    }

    /**
     * A member whose preference kept on the server (男生, saved on another device) is not this device's (女生):
     * the store asks, in words, to change it, and 立即修改 keeps it here.
     */
    @Test
    public void theStoreAsksToTakeTheMembersPreferenceFromTheServerAndKeepsItOnChange() throws Exception {
        AppPreferences.setHobbyLastSendTagId(2);
        User u = loggedInMember(0);
        UserService.getInstance().updatePerfId(u.id, 1);
        store();
        final Dialog[] asked = new Dialog[1];
        assertTrue(idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.dialog_content) != null) {
                    asked[0] = d;
                }
            }
            return asked[0] != null;
        }));
        String shown = laidOutTexts(asked[0].getWindow().getDecorView());
        assertTrue(shown, shown.equals("我们发现您最近偏爱看 男生 小说，是否将阅读偏好修改为 男生 ，方便您找书？|立即修改|暂不修改|"));
        // on a white card, not see-through over the store
        View card = (View) asked[0].findViewById(R.id.dialog_content).getParent();
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(drawn));
        assertEquals(0xFFFFFFFF, drawn.getPixel(card.getWidth() - 1, card.getHeight() - 1));
        asked[0].findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> AppPreferences.getHobbyLastSendTagId() == 1));
    }
}
