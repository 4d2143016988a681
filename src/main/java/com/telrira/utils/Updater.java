/*
 * Asks an update endpoint whether a newer build exists and, if so, offers to download and install
 * it, reporting each outcome through the UpdateInterface callback. checkUpdate posts the given
 * params, reads message, url, version and update from the JSON reply, then either calls onContinue
 * or shows a confirm dialog. Confirming downloads the APK into the app's files directory behind a
 * progress dialog held in the static pBar. The APK is installed only when hasSameSigner matches it
 * to the running package. Transport errors, non-200 replies, bad JSON and a declined dialog all
 * end in onCancel.
 */
package com.telrira.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Arrays;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater {
	private static String URL_BASE = "http://update.example";
	/**
	 * Created by the confirm handler and then updated and dismissed by the download callbacks; a
	 * later update run overwrites it.
	 */
	static ProgressDialog pBar;

	/**
	 * True only when the archive parses, carries at least one signature, names this app's package
	 * and holds a signature array equal element by element, in order, to the installed one; a
	 * missing package info yields false.
	 */
	private static boolean hasSameSigner(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static void checkUpdate(RequestParams params, String versionName, final Context context, final UpdateInterface callback){
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL_BASE, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.e("HTTP",  statusCode + "");
				String returnString = null;
				try {
					// A failed decode is reported like a failed request, so the caller still gets
					// onCancel.
					returnString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					callback.onCancel();
					return;
				}
				// Only 200 is parsed; any other status that reaches onSuccess ends in onCancel.
				if (statusCode == 200) {
					Log.e("", returnString);
					final JSONTokener jsonParser = new JSONTokener(returnString);
					JSONObject returnObj;
					
					final String message;
					final String url;
					final String version;
					final Boolean needUpdate;
					try {
						// A top-level value that is not an object throws ClassCastException, and a
						// missing or mistyped key throws JSONException; either ends in onCancel
						// before any dialog appears.
						returnObj = (JSONObject)jsonParser.nextValue();
						message = returnObj.getString("message");
						url = returnObj.getString("url");
						version = returnObj.getString("version");
						needUpdate = returnObj.getBoolean("update");
					} catch (JSONException | ClassCastException e) {
						Log.e("E", "exception!");
						e.printStackTrace();
						callback.onCancel();
						return;
					}
					Log.e("version", version);
					if (needUpdate)
					{
						Log.e("", "需要更新");
						// the dialog needs a Looper on the thread running this callback; a thread
						// without one gets its own until the dialog's answer is handled
						final boolean ownLooper = Looper.myLooper() == null;
						if (ownLooper) Looper.prepare();
						final Looper dialogLooper = Looper.myLooper();
						AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("更新提示")
								.setMessage("发现新版本，是否要更新")
								.setCancelable(false)
								.setPositiveButton("更新",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												pBar = new ProgressDialog(context);
												pBar.setTitle("软件更新");
												pBar.setCancelable(false);
												pBar.setMessage(message);
												pBar.show();

												// Every download targets this same fixed path, and
												// the install intent below is built from this path
												// rather than from the File the download returns.
												final String apkPath = context.getFilesDir().getAbsolutePath() +"/temp.apk";
												
												FinalHttp fh = new FinalHttp();
												fh.download(url,
														apkPath,
														false, new AjaxCallBack<File>(){
															
															@Override
															public void onLoading(long count, long current) {
															 // Example: 512 of 2048 bytes gives 0.25, shown as
															 // 25%. Because the division is in double, a count of
															 // zero gives NaN or infinity instead of throwing.
															 double ratio = (double) current / count;
															 NumberFormat nt = NumberFormat.getPercentInstance();
															
															 nt.setMinimumFractionDigits(0);
															 String percent = nt.format(ratio);
															 Log.e("DOWNLOAD", percent);
															 pBar.setMessage(message + percent);
															}
															@Override
															public void onSuccess(File file) {
																// An APK not signed like the running app is deleted
																// and reported through onFail; a null file also ends
																// in onFail with no install.
																if (file!=null && !hasSameSigner(context, file))
																{
																	pBar.dismiss();
																	file.delete();
																	Log.e("DOWNLOAD", "failed");
																	callback.onFail();
																}else if (file!=null)
																{
																	pBar.dismiss();
																
																	file.setWritable(true, true);
																	file.setExecutable(true, false);
																	file.setReadable(true, false);
																	Intent intent = new Intent(
																			Intent.ACTION_VIEW);
																	// NEW_TASK lets the intent start even when the
																	// Context is not an Activity.
																	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																
																	intent.setDataAndType(Uri.parse("file://" + apkPath),
																				"application/vnd.android.package-archive");
																	context.startActivity(intent);
																	Log.e("DOWNLOAD", "success");
																	callback.onSuccess();
																}else{
																	pBar.dismiss();
																	Log.e("DOWNLOAD", "failed");
																	callback.onFail();
																}
																// This sits after all three branches, so every
																// finished download ends the Looper.loop started
																// below.
																if (ownLooper) dialogLooper.quit();
															}
														});
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												callback.onCancel();
												// Declining also ends the loop, so the thread is
												// released on either answer.
												if (ownLooper) dialogLooper.quit();
											}
										}).create();
						alertDialog.show();
						// This blocks the callback's thread while it dispatches the dialog's
						// messages, until the answer is handled.
						if (ownLooper) Looper.loop();
					}else{
						callback.onContinue();
					}
				}else{
					callback.onCancel();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Transport failures and error statuses land here and are reported as onCancel,
				// the same as an unusable reply.
				Log.e("HTTP",  statusCode + "");
				callback.onCancel();
			}
		});
	}
}
