package app.api;

import android.content.Context;

import com.pelverix.activity.ScreenServer;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.CredentialCheckTask;
import com.pelverix.task.NetworkCheckTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The server of ScreenServer, with members who register and log in through the app's own tasks. */
public abstract class MemberServer extends ScreenServer {

    protected final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** Registers the phone (once) with an SMS code and logs in as it; the user's id on the server. */
    protected String member(String phone) throws Exception {
        if (backend.data.users.isEmpty() || findUser(phone) == null) {
            new NetworkCheckTask(ctx, phone).call();
            new CredentialCheckTask(ctx, phone, "secret", backend.data.sms.get(phone)).call();
        }
        return ((UserInfo2) new UserLoginTask(ctx, phone, "secret", "test").call()).getUserID();
    }

    private String findUser(String phone) {
        for (server.User u : backend.data.users.values()) {
            if (phone.equals(u.phone)) {
                return u.id;
            }
        }
        return null;
    }
}
