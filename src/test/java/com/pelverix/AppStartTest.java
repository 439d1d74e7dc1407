package com.pelverix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ConfigManager;

import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * The app starts as the manifest says, against the server stand-in (stubs/server) started on a
 * free port of this machine: SupperApplication, the launcher screen, then the main screen's shelf
 * and store tabs, whose texts it prints (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private AppServer server;

	@Before
	public void startServer() throws Exception {
		server = AppServer.start();
		ConfigManager.setServerUrl(server.url());
		System.out.println("Server stand-in at " + server.url());
	}

	@After
	public void stopServer() throws Exception {
		ConfigManager.setServerUrl(null);
		server.stop();
	}

	@Test
	public void applicationStartsAndItsScreensShowTheServersData() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), SupperApplication.getInstance());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View root = guide.findViewById(android.R.id.content);
		assertNotNull(root);
		System.out.println("First screen (" + guide.getClass().getSimpleName() + "):" + texts(root));
		assertTrue(guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).isShown());

		MainActivity shelf = Robolectric.buildActivity(MainActivity.class,
				MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		idle(1000);
		System.out.println("Main screen, shelf tab:" + texts(shelf.findViewById(android.R.id.content)));

		Intent storeTab = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, storeTab).setup().get();
		View pager = main.findViewById(R.id.fg_book_city_view_pager);
		for (int i = 0; i < 100 && !texts(pager).contains("热门推荐"); i++) {
			idle(100);
		}
		System.out.println("Main screen, store tab:" + texts(main.findViewById(R.id.fg_book_city_tab_layout)) + texts(pager));
		assertTrue(texts(pager), texts(pager).contains("热门推荐"));
		assertTrue(server.data.count("/get_jingxuan_tag_info_s") > 0);
	}

	private static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collectTexts(v, out);
		return out.toString();
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
