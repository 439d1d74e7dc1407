/*
 * Handles a tapped push notification through the Umeng click activity. onMessage reads the "body"
 * extra and finishes at once if it is empty; otherwise it posts the extra to a handler on this
 * activity's thread. The handler unwraps the payload, which is JSON whose "body" field holds a
 * second JSON string. It then either opens the main screen or queues a landing target for it, and
 * finishes this activity whether or not parsing succeeded. The only shared state is the activity,
 * which the handler holds weakly.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.stats.TimedCode;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.LandContainer;
import com.pelverix.service.SettingService;
import com.umeng.message.UmengNotifyClickActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MiPushHandActivity extends UmengNotifyClickActivity {

    private static String TAG = MiPushHandActivity.class.getSimpleName();

    /**
     * Created during field initialisation, so the handler binds to the looper of the thread that
     * constructs the activity.
     */
    private final PushHandler handler = new PushHandler(this);

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Log.e(TAG, String.valueOf(body));
        if (StringUtil.isEmpty(body)) {
            finish();
            return;
        }
        Message msg = Message.obtain();
        msg.obj = body;
        handler.sendMessage(msg);
    }

    private static class PushHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a finished activity reachable. When the
         * reference has been cleared, handleMessage logs and exits the process instead of
         * dispatching.
         */
        private WeakReference<MiPushHandActivity> activityRef;

        private PushHandler(MiPushHandActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activityRef == null || activityRef.get() == null) {
                Log.e(MiPushHandActivity.TAG, "MiPushHandActivity MyHandler mActivity is null");
                System.exit(0);
                return;
            }

            MiPushHandActivity tMiPushHandActivity = activityRef.get();
            String body = msg.obj.toString();
            Log.e(MiPushHandActivity.TAG, "mHandler.body = " + body);
            try {
                JSONObject jo = new JSONObject(body);
                // The outer object's "body" value is itself a JSON string and is parsed a second
                // time. A missing key throws, which the catch below swallows before finish runs.
                String socBody = jo.get("body").toString();
                jo = new JSONObject(socBody);
                // Without a "custom" object, the tap only opens the main screen, tagged with
                // start_from_url = notify.
                if (!jo.has("custom")) {
                    GuideActivity.recordClickStat("推送启动", null);

                    Intent intent = MainActivity.createIntent(tMiPushHandActivity);
                    intent.putExtra("start_from_url", "notify");
                    tMiPushHandActivity.startActivity(intent);
                } else {
                    String customjstr = jo.get("custom").toString();
                    LandContainer lc = JsonUtil.getGson().fromJson(customjstr, LandContainer.class);
                    JumpTarget land = lc.getLand();
                    {
                        String title = "";
                        if (jo.has("title")) {
                            title = jo.get("title").toString();
                        }
                        // The notification title, or an empty string when there is none, is
                        // attached to the target through TimedCode.createTitleMap with code "001".
                        land.setSf(TimedCode.createTitleMap("001", title));
                    }
                    land.setFrom(1);
                    // The target is queued first so either path below can open it. A live
                    // MainActivity is told by an AppEvent to open its pending targets. Otherwise
                    // the click is recorded with the container and the clear-top intent is started
                    // from the application context.
                    MainActivity.enqueueLand(land);
                    if (MainActivity.isAlive()) {
                        AppEvent event = new AppEvent(BaseActivity.findLocation(MainActivity.class), SettingService.WHAT_OPEN_PENDING_LANDS);
                        SupperApplication.getDefaultMessageSender().sendEvent(event);
                    } else {
                        GuideActivity.recordClickStat("推送启动", lc);
                        SupperApplication.getInstance().startActivity(MainActivity.createClearTopCityIntent(SupperApplication.getInstance()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after both branches and after a parsing failure, so this activity does not
                // stay on screen.
                tMiPushHandActivity.finish();
            }
        }
    }
}
