package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MainScreensTest;
import com.pelverix.activity.PreferenceChoiceActivityNew;
import com.pelverix.activity.ScreenServer;
import com.pelverix.base.SupperApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as a new user starts it, against the server stand-in (stubs/server) started on a
 * free port of this machine: SupperApplication and the launcher screen, 同意并进入, the first-run
 * choice (男), then the main screen that it opens, whose shelf and store tabs it prints (the
 * README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ScreenServer {

	/** As a new install: the app's preferences and database start empty. */
	@Before
	public void newInstall() {
		new MainScreensTest().newInstall();
		System.out.println("Server stand-in at " + backend.url());
	}

	@Test
	public void aNewUserStartsTheAppAndItsScreensShowTheServersData() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), SupperApplication.getInstance());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		System.out.println("First screen (" + guide.getClass().getSimpleName() + "):" + texts(guide.findViewById(android.R.id.content)));
		guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).performClick();

		PreferenceChoiceActivityNew choice = next(guide, PreferenceChoiceActivityNew.class);
		System.out.println("First-run choice:" + texts(choice.findViewById(android.R.id.content)));
		choice.findViewById(R.id.male).performClick();

		MainActivity main = next(choice, MainActivity.class);
		main.selectTab(0);
		assertTrue(waitFor(() -> !texts(main.findViewById(R.id.fg_book_shelf_frame_layout)).isEmpty()));
		String shelf = rows(main.findViewById(R.id.fg_book_shelf_frame_layout));
		System.out.println("Main screen, shelf tab:" + shelf);
		assertTrue(shelf, shelf.contains("铁甲少年"));

		main.selectTab(1);
		assertTrue(waitFor(() -> texts(main.findViewById(R.id.fg_book_city_view_pager)).contains("热门推荐")));
		System.out.println("Main screen, store tab:" + texts(main.findViewById(R.id.fg_book_city_tab_layout))
				+ texts(main.findViewById(R.id.fg_book_city_view_pager)));
		assertTrue(backend.data.count("/get_jingxuan_tag_info_s") > 0);
	}

	/** The screen that the activity starts, once the background work it waits for is done. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The texts of the shelf list's rows, as its adapter draws them. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static String rows(View shelf) {
		RecyclerView list = (RecyclerView) ((ViewGroup) shelf).getChildAt(0);
		RecyclerView.Adapter a = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < a.getItemCount(); i++) {
			RecyclerView.ViewHolder row = a.createViewHolder(list, a.getItemViewType(i));
			a.bindViewHolder(row, i);
			out.append(texts(row.itemView));
		}
		return out.toString();
	}

	/** Runs the main looper's clock on while background tasks work, until the condition holds (or 15 s). */
	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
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
