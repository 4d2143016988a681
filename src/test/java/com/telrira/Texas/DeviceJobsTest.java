/*
 * Robolectric tests that launch the Texas activity and call its device helpers directly: the kept
 * device id and its fallback, the valid-device rule, the MAC, Ethernet and IMEI lookups, version
 * strings, the toast and the waiting dialog. launch sets up the activity and only then feeds in
 * the device through setDevice, so each check sees the Wi-Fi MAC and serial the test chose. A
 * second setDevice call then shows which values are read again and which are kept.
 */
package com.telrira.Texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** J2-J6, called on Texas.m_instance as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * A nonzero MAC, which the validity rule accepts even beside the serial unknown.
	 */
	private static final String MAC = "0a:1b:2c:3d:4e:5f";

	/** Launches Texas, then gives the device the Wi-Fi MAC and serial. */
	private static Texas launch(String mac, String serial) {
		Texas texas = Robolectric.buildActivity(Texas.class).setup().get();
		setDevice(texas, mac, serial);
		return texas;
	}

	private static void setDevice(Texas texas, String mac, String serial) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		// The MAC goes into the shadow of the activity's own WifiManager, so it is what the
		// activity reads when a test calls it.
		shadowOf((WifiManager) texas.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Build.SERIAL is a static final field, so it can only be replaced by reflection.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
	}

	@Test
	public void deviceIdIsMacAndSerialAndKept() {
		// With no instance, the static getter must give null rather than fail.
		Texas.m_instance = null;
		assertNull(Texas.getDeviceIdStatic());
		Texas texas = launch(MAC, "SN1");
		assertEquals(texas, Texas.m_instance);
		assertEquals(MAC + "|SN1", texas.getDeviceID());
		assertEquals(MAC + "|SN1", texas.getSharedPreferences("TexasDataOnJava", 0).getString("LocalDeviceID", null));
		// Dropping the MAC and changing the serial leaves both later calls on the first id, so the
		// kept value wins over a fresh read.
		setDevice(texas, null, "SN2");
		assertEquals(MAC + "|SN1", texas.getDeviceIdAsyn());
		assertEquals(MAC + "|SN1", Texas.getDeviceIdStatic());
	}

	@Test
	public void validDeviceRules() {
		Texas texas = launch(null, "unknown");
		assertEquals("udid|" + OpenUDID_manager.getOpenUDID(), texas.getDeviceID());
		assertTrue(OpenUDID_manager.getOpenUDID().length() > 0);

		// Traced cases: a real MAC passes whatever the serial. The all-zero and 02:00 placeholder
		// MACs, an empty MAC and null all fail unless the serial passes, and only the 17-character
		// serial does here; SN1, a 16-character serial and one holding unknown in mixed case do
		// not.
		assertTrue(texas.checkIsValidDevice(MAC, "unknown"));
		assertFalse(texas.checkIsValidDevice("00:00:00:00:00:00", "SN1"));
		assertFalse(texas.checkIsValidDevice("02:00:00:00:00:00", "unknown"));
		assertTrue(texas.checkIsValidDevice("00:00:00:00:00:00", "12345678901234567"));
		assertFalse(texas.checkIsValidDevice("", "1234567890UnKnOwN1234"));
		assertFalse(texas.checkIsValidDevice("", "1234567890123456"));
		assertFalse(texas.checkIsValidDevice(null, null));
	}

	@Test
	public void deviceInfo() throws Exception {
		Texas texas = launch(MAC, "SN1");
		assertEquals(MAC, texas.getMac());
		String eth = null;
		// Expected Ethernet MAC: eth3 down to eth0, each readable file overwriting the last, so
		// eth0 wins when several exist and the value stays null when none does.
		for (int i = 3; i >= 0; i--) {
			File address = new File("/sys/class/net/eth" + i + "/address");
			if (address.canRead()) {
				eth = Files.readAllLines(address.toPath()).get(0);
			}
		}
		assertEquals(eth, texas.getEthMac());
		// The IMEI is set on the shadow of the activity's telephony service after launch, so
		// getImei must read it on each call.
		shadowOf((TelephonyManager) texas.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", texas.getImei());
	}

	@Test
	public void version() throws Exception {
		Texas texas = launch(MAC, "SN1");
		assertEquals("1.0.0", texas.getVersion());
		assertEquals("1", texas.getVersionCode());
	}

	@Test
	public void toast() {
		launch(MAC, "SN1").showToast("Welcome");
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertEquals(Gravity.CENTER, toast.getGravity());
	}

	@Test
	public void waitingDialog() {
		Texas texas = launch(MAC, "SN1");
		// Removing before any show must not fail, and two shows in a row must still leave a single
		// shown dialog.
		texas.removeWaitingProgerss();
		texas.showWaitingProgerss();
		texas.showWaitingProgerss();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		texas.removeWaitingProgerss();
		assertFalse(dialog.isShowing());
	}
}
