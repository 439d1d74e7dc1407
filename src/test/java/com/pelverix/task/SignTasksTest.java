/*
 * Runs the daily sign-in and invitation tasks against the inherited backend and compares the
 * results with the backend's User records. A user signs in once, and a second call the same day
 * throws, changing nothing. With no stored user, the task returns null and sends no Sign request.
 * Binding one's own id, or binding an inviter again, returns status 201. The first real bind
 * returns 200.
 */
package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelverix.activity.ScreenServer;
import com.pelverix.model.BeanWrapper;
import com.pelverix.model.RewardInfo;
import com.pelverix.util.AppPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

/** Signing in for the day on the server, once a day and only for a user; an invitation code binds its inviter once. */
@RunWith(RobolectricTestRunner.class)
public class SignTasksTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aSecondSignInTheSameDayIsRefused() throws Exception {
        User user = backend.data.users.get(AccountTasksTest.signUp(backend, "13600000000").getUserID());
        // Signs in for the user that signUp stored; the reward's coupon and bean equal the backend
        // user's totals after the credit.
        RewardInfo reward = (RewardInfo) new PostPunchTodayTask(ctx).call();
        assertEquals(user.coupon, reward.getCoupon());
        assertEquals(user.bean, reward.getBean());
        try {
            new PostPunchTodayTask(ctx).call();
            fail();
        } catch (Exception e) {
            // The task's message keeps the "msg:" prefix before the backend's reason.
            assertEquals("msg:今天已经签到过了", e.getMessage());
        }
        // The refused call leaves the coupon count unchanged and records only one sign day.
        assertEquals(reward.getCoupon(), user.coupon);
        assertEquals(1, user.signDays.size());
    }

    @Test
    public void withoutAUserNothingIsSent() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        assertNull(new PostPunchTodayTask(ctx).call());
        // count tallies requests made to that path, so zero shows that the task returned before
        // sending anything.
        assertEquals(0, backend.data.count("/GoodBooks/WebApi/User/Sign"));
    }

    @Test
    public void anInvitationCodeBindsItsInviterOnce() throws Exception {
        String master = AccountTasksTest.signUp(backend, "13600000001").getUserID();
        String me = AccountTasksTest.signUp(backend, "13600000002").getUserID();
        // Giving one's own id returns 201 and binds nothing.
        assertEquals(201, ((BeanWrapper) new LoadBookExtraTask(ctx, me).call()).getData().getStatus());
        BeanWrapper bound = (BeanWrapper) new LoadBookExtraTask(ctx, master).call();
        assertEquals(200, bound.getData().getStatus());
        assertEquals(201, ((BeanWrapper) new LoadBookExtraTask(ctx, master).call()).getData().getStatus());
        assertEquals(master, backend.data.users.get(me).invitedBy);
        assertEquals(Arrays.asList(me), backend.data.users.get(master).invited);
        // The inviter's bean total equals the bean that the bind response reports.
        assertEquals(bound.getBean(), backend.data.users.get(master).bean);
    }
}
