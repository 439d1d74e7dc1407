package com.pelverix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts as the manifest says. Grows to the launcher screen once it is in the build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until SupperApplication is in the build
public class AppStartTest {

	@Test
	public void applicationStartsWithItsResources() {
		assertEquals("Pelverix Reader", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
