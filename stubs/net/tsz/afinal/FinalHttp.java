// Replacement for afinal's FinalHttp, which no registry serves: downloads a URL to a file on its
// own thread and reports to the callback on the caller's Looper (else the main Looper).
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {
	/**
	 * isResume is ignored: the target is always rewritten from the start, where afinal can resume
	 * a partial file; failure also arrives as onSuccess(null), not afinal's onFailure.
	 */
	public void download(final String url, final String target, boolean isResume, final AjaxCallBack<File> callBack) {
		Looper looper = Looper.myLooper();
		final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				File result = file;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					final long count = connection.getContentLengthLong();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long current = 0;
						for (int n; (n = in.read(buffer)) != -1;) {
							out.write(buffer, 0, n);
							current += n;
							final long sofar = current;
							handler.post(new Runnable() {
								public void run() {
									callBack.onLoading(count, sofar);
								}
							});
						}
					}
				} catch (IOException e) {
					result = null;
				}
				final File done = result;
				handler.post(new Runnable() {
					public void run() {
						callBack.onSuccess(done);
					}
				});
			}
		}).start();
	}
}
