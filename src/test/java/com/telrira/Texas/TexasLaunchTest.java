/*
 * Starts the app the way the launcher does, by resolving the package's launch intent to an
 * activity class, and checks that this class is Texas. It then checks for no title bar, a web
 * layer filling the screen, a background box scaled with screen height, the manifest label and
 * icon, and the analytics calls that the DCAgent stub writes to the log.
 */
package com.telrira.Texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J1: Android launches the manifest's launcher; the log goes to the console. */
@RunWith(RobolectricTestRunner.class)
public class TexasLaunchTest {
	@Test
	public void launchesTexas() throws Exception {
		ShadowLog.stream = System.out;
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// The class comes from the launch intent's component, so the test follows whatever
		// activity the manifest marks as launcher.
		ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
		Texas texas = (Texas) controller.get();

		assertSame(texas, Texas.m_instance);
		assertTrue(texas.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		DisplayMetrics display = texas.getResources().getDisplayMetrics();
		FrameLayout.LayoutParams web = (FrameLayout.LayoutParams) texas.m_webLayout.getLayoutParams();
		FrameLayout.LayoutParams bg = (FrameLayout.LayoutParams) texas.m_bgLayout.getLayoutParams();
		assertEquals(display.widthPixels, web.width);
		assertEquals(display.heightPixels, web.height);
		// The box is 868 by 492 at a height of 720 and scales with height: at 1080 pixels high,
		// 1080 / 720 = 1.5 gives 1302 by 738, with fractions cut off by the int cast.
		assertEquals((int) (display.heightPixels / 720.0f * 868), bg.width);
		assertEquals((int) (display.heightPixels / 720.0f * 492), bg.height);
		assertTrue(texas.m_webLayout.isAttachedToWindow() && texas.m_bgLayout.isAttachedToWindow());
		assertEquals(R.string.app_name, texas.getApplicationInfo().labelRes);
		assertEquals(R.drawable.app_icon, texas.getApplicationInfo().icon);

		controller.pause().stop().destroy();
		// Three setup calls come before onResume; pause gives onPause, stop adds nothing and
		// destroy gives onKillProcessOrExit.
		assertEquals(List.of("setReportMode 2", "setDebugMode true", "setVersion 1.0.0", "onResume", "onPause",
				"onKillProcessOrExit"),
				ShadowLog.getLogsForTag("DCAgent").stream().map(l -> l.msg).collect(Collectors.toList()));
	}
}
