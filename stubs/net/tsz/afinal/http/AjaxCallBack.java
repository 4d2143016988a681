// Replacement for afinal's download callback, which no registry serves.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
	/** count: the whole length (-1 when unknown); current: how much has arrived. */
	public void onLoading(long count, long current) {
	}

	/** t: the result, or null when the download failed. */
	public void onSuccess(T t) {
	}
}
