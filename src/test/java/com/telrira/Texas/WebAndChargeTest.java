/*
 * Tests the web page and billing calls on a launched Texas. openWebview and removeWebView put a
 * WebView in m_webLayout and an ImageView in m_bgLayout and take them out again. The page's client
 * reports payment-status URLs as __PAYCENTER__ messages, and charge starts DangBeiPayActivity,
 * whose result becomes ok, error or cancel. Messages for the game are read back from the Unity
 * log, where the UnityPlayer stub writes them.
 */
package com.telrira.Texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** J7-J9, called on Texas.m_instance as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebAndChargeTest {
	/**
	 * The status page whose loads are reported; the other host and page tried below are not.
	 */
	private static final String STATUS = "http://api.paygate.example/status.html";
	private Texas texas;

	@Before
	public void launch() {
		Robolectric.buildActivity(Texas.class).setup();
		texas = Texas.m_instance;
	}

	private static List<String> unityHeard() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private WebViewClient openPage() {
		texas.openWebview("http://pay.example/cashier");
		return shadowOf((WebView) texas.m_webLayout.getChildAt(0)).getWebViewClient();
	}

	@Test
	public void webView() {
		// Taken before any page opens: the listener consumes touches only while a page is shown.
		View.OnTouchListener touches = shadowOf(texas.m_webLayout).getOnTouchListener();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		texas.openWebview("http://pay.example/cashier");
		// A second open while a page is shown is ignored: one WebView, still on the first URL.
		texas.openWebview("http://pay.example/other");
		assertEquals(1, texas.m_webLayout.getChildCount());
		WebView web = (WebView) texas.m_webLayout.getChildAt(0);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("http://pay.example/cashier", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, texas.m_bgLayout.getChildCount());
		assertTrue(texas.m_bgLayout.getChildAt(0) instanceof ImageView);
		assertTrue(touches.onTouch(texas.m_webLayout, down));

		texas.removeWebView();
		// Removing twice must not fail.
		texas.removeWebView();
		assertEquals(0, texas.m_webLayout.getChildCount());
		assertEquals(0, texas.m_bgLayout.getChildCount());
		assertFalse(touches.onTouch(texas.m_webLayout, down));
	}

	@Test
	public void webPayment() {
		WebViewClient client = openPage();
		// Returning false lets the WebView load the page itself; out_trade_no is sent with a web:
		// prefix, and the second URL is reported though it lacks trade_status.
		assertFalse(client.shouldOverrideUrlLoading(null, STATUS + "?trade_status=OK&out_trade_no=A17"));
		client.shouldOverrideUrlLoading(null, STATUS + "?paid&out_trade_no=A18");
		assertEquals(List.of("__PAYCENTER__ javaCallback web:A17", "__PAYCENTER__ javaCallback web:A18"), unityHeard());
	}

	@Test
	public void webPaymentAddressRule() {
		WebViewClient client = openPage();
		// Neither the bare paygate host nor another page on the api host is reported; the status
		// page without out_trade_no gives an empty id.
		client.shouldOverrideUrlLoading(null, "http://paygate.example/status.html?out_trade_no=A17");
		client.shouldOverrideUrlLoading(null, "http://api.paygate.example/index.html?out_trade_no=A17");
		client.shouldOverrideUrlLoading(null, STATUS + "?trade_status=OK");
		assertEquals(List.of("__PAYCENTER__ javaCallback web:"), unityHeard());
	}

	@Test
	public void charge() {
		texas.charge("item7", "6.00", "order42", "uuid-1", "Gold");
		ShadowActivity.IntentForResult started = shadowOf(texas).getNextStartedActivityForResult();
		assertEquals(881016, started.requestCode);
		assertEquals(DangBeiPayActivity.class.getName(), started.intent.getComponent().getClassName());
		Bundle extras = started.intent.getExtras();
		assertEquals("item7", extras.getString("PID"));
		assertEquals("order42", extras.getString("order"));
		assertEquals("Gold", extras.getString("Pname"));
		assertEquals("6.00", extras.getString("Pprice"));
		assertEquals("Gold", extras.getString("Pdesc"));
		// Pdesc repeats the name, and the channel is dangbei_tv though no argument gives it.
		assertEquals("dangbei_tv", extras.getString("Pchannel"));

		// The stub pay activity finishes at once with RESULT_OK and back 0; fed back to Texas,
		// that means cancel.
		ShadowActivity pay = shadowOf(Robolectric.buildActivity(DangBeiPayActivity.class, started.intent).setup().get());
		shadowOf(texas).receiveResult(started.intent, pay.getResultCode(), pay.getResultIntent());
		assertEquals(List.of("__PAYCENTER__ javaCallback cancel"), unityHeard());
	}

	@Test
	public void chargeResultRules() {
		// back 1 gives ok, another back value gives error, and RESULT_CANCELED with no data gives
		// cancel.
		texas.onActivityResult(881016, Activity.RESULT_OK, new Intent().putExtra("back", 1));
		texas.onActivityResult(881016, Activity.RESULT_OK, new Intent().putExtra("back", 7));
		texas.onActivityResult(881016, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("__PAYCENTER__ javaCallback ok", "__PAYCENTER__ javaCallback error",
				"__PAYCENTER__ javaCallback cancel"), unityHeard());
	}
}
