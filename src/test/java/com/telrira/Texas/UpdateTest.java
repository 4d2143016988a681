/*
 * Drives Texas.checkUpdate against a local HttpServer: /check keeps the posted form and answers
 * with the status and JSON each test sets, and /texas.apk serves 20000 zero bytes. Updater's
 * URL_BASE is pointed at /check by reflection. Each outcome is one UpdateInterface callback name,
 * read in order from the Unity log, while await pumps the main Looper so that work posted there
 * runs. The update dialog lives on another thread's Looper, so its buttons are pressed through
 * that Looper's handler, and a test waits for the Looper to quit before it starts another check.
 */
package com.telrira.Texas;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrira.utils.Updater;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** J10: the engine calls checkUpdate; a local server plays the maker's update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The app's signing certificate; an archive signed the same way is installed, one with another
	 * signer is refused.
	 */
	private static final Signature SIGNER = new Signature("0a0b0c");
	private final byte[] apk = new byte[20000];
	private Handler dialogHandler;
	private HttpServer server;
	/**
	 * volatile because status and reply are set on the test thread and read on the server's
	 * thread, and posted goes the other way round.
	 */
	private volatile int status;
	private volatile String reply;
	private volatile String posted;
	/**
	 * How many Unity log entries nextHeard has already used.
	 */
	private int heard;
	private Texas texas;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port; address reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/check", exchange -> {
			posted = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			answer(exchange, status, reply.getBytes(UTF_8));
		});
		server.createContext("/texas.apk", exchange -> answer(exchange, 200, apk));
		server.start();
		ReflectionHelpers.setStaticField(Updater.class, "URL_BASE", address("/check"));
		Robolectric.buildActivity(Texas.class).setup();
		texas = Texas.m_instance;
		// Gives the installed package a signature to compare downloads with.
		shadowOf(texas.getPackageManager()).getInternalMutablePackageInfo(texas.getPackageName()).signatures =
				new Signature[] {SIGNER};
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String reply(String url, boolean update) {
		return "{\"message\":\"New version \",\"url\":\"" + url + "\",\"version\":\"1.1.0\",\"update\":" + update + "}";
	}

	/** Runs the main Looper until the supplier gives something. */
	private static <T> T await(Supplier<T> supplier) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds; each round first runs whatever is
		// posted to the main Looper.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = supplier.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		fail("timed out");
		// fail throws, so this return is never reached; the method just needs one.
		return null;
	}

	/** What __CHECK_UPDATE__ hears next. */
	private String nextHeard() throws InterruptedException {
		String message = await(() -> {
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			return logs.size() > heard ? logs.get(heard).msg : null;
		});
		heard++;
		// Strips the game object and method, leaving the callback name such as onSuccess.
		return message.replace("__CHECK_UPDATE__ javaCallback ", "");
	}

	/** Calls checkUpdate from a thread without a Looper, as the engine does. */
	private void checkUpdate(int status, String reply) throws InterruptedException {
		this.status = status;
		this.reply = reply;
		// Resetting first keeps press from picking up a dialog left by an earlier check.
		ShadowAlertDialog.reset();
		Thread engine = new Thread(texas::checkUpdate);
		engine.start();
		// join only waits for checkUpdate itself to return; the outcome is read later from the
		// log.
		engine.join();
	}

	private void checkUpdateOnUiThread(String reply) {
		this.status = 200;
		this.reply = reply;
		ShadowAlertDialog.reset();
		texas.checkUpdate();
	}

	/** Waits for the update dialog and presses one of its buttons on the dialog's own thread. */
	private void press(int button) throws InterruptedException {
		AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals("更新提示", shadowOf(dialog).getTitle());
		assertEquals("发现新版本，是否要更新", shadowOf(dialog).getMessage());
		// Dialog's internal handler is bound to the Looper the dialog was made on, which is where
		// the click must run.
		dialogHandler = ReflectionHelpers.getField(dialog, "mHandler");
		dialogHandler.post(() -> dialog.getButton(button).performClick());
	}

	/** Waits until the dialog's Looper has quit, so its thread is free again. */
	private void awaitDialogLooperQuit() throws InterruptedException {
		// Handler.post returns false once its Looper has quit, which ends the wait.
		await(() -> dialogHandler.post(() -> {}) ? null : true);
	}

	private void archiveSignedBy(Signature signer) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = texas.getPackageName();
		archive.signatures = new Signature[] {signer};
		// Registers the signer the package manager reports for the downloaded temp.apk.
		shadowOf(texas.getPackageManager()).setPackageArchiveInfo(apkFile().getAbsolutePath(), archive);
	}

	private File apkFile() {
		return new File(texas.getFilesDir(), "temp.apk");
	}

	@Test
	public void updateIsDownloadedAndInstalled() throws Exception {
		archiveSignedBy(SIGNER);
		checkUpdate(200, reply(address("/texas.apk"), true));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("onSuccess", nextHeard());
		awaitDialogLooperQuit();

		// Sorted so the check does not depend on field order.
		assertEquals(Arrays.asList("channel=dangbei", "code=1", "project=Texas", "version=1.0.0"),
				Arrays.stream(posted.split("&")).sorted().toList());
		ProgressDialog progress = ReflectionHelpers.getStaticField(Updater.class, "pBar");
		assertEquals("软件更新", shadowOf(progress).getTitle());
		// The progress message is the reply's message plus the percentage, here 100% once all
		// 20000 bytes have arrived.
		assertEquals("New version 100%", shadowOf(progress).getMessage());
		assertEquals(apk.length, apkFile().length());
		Intent install = shadowOf(texas).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apkFile().getAbsolutePath(), install.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void updateBranches() throws Exception {
		// Update false continues; a reply without url, a 202 or a 500 cancels, so of these cases
		// only status 200 with a url goes on to the dialog.
		checkUpdate(200, reply(address("/texas.apk"), false));
		assertEquals("onContinue", nextHeard());
		checkUpdate(200, "{\"message\":\"m\",\"version\":\"1.1.0\",\"update\":true}");
		assertEquals("onCancel", nextHeard());
		checkUpdate(202, reply(address("/texas.apk"), true));
		assertEquals("onCancel", nextHeard());
		checkUpdate(500, reply(address("/texas.apk"), true));
		assertEquals("onCancel", nextHeard());

		checkUpdate(200, reply(address("/texas.apk"), true));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("onCancel", nextHeard());
		awaitDialogLooperQuit();

		// from the UI thread, the reply is handled on the main Looper
		checkUpdateOnUiThread("[]");
		// A JSON array instead of an object cancels.
		assertEquals("onCancel", nextHeard());
		checkUpdateOnUiThread(reply(address("/texas.apk"), true));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("onCancel", nextHeard());

		// A download whose signer differs fails, and the archive is deleted.
		archiveSignedBy(new Signature("0d0e0f"));
		checkUpdate(200, reply(address("/texas.apk"), true));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("onFail", nextHeard());
		assertFalse(apkFile().exists());

		// The server has no /missing.apk, so it answers 404, the download yields null and no
		// installer starts.
		checkUpdate(200, reply(address("/missing.apk"), true));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("onFail", nextHeard());
		assertEquals(null, shadowOf(texas).getNextStartedActivity());
	}
}
