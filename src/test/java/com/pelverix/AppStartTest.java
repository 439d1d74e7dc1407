package com.pelverix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.activity.GuideActivity;
import com.pelverix.base.SupperApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as the manifest says: SupperApplication, then the launcher screen, whose texts
 * it prints (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStartsAndLauncherComesUp() {
		assertSame(RuntimeEnvironment.getApplication(), SupperApplication.getInstance());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View root = guide.findViewById(android.R.id.content);
		assertNotNull(root);
		StringBuilder shown = new StringBuilder();
		collectTexts(root, shown);
		System.out.println("First screen (" + guide.getClass().getSimpleName() + "):" + shown);
		assertTrue(guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).isShown());
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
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
