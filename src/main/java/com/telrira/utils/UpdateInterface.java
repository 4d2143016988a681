package com.telrira.utils;

/** What Updater tells its caller about an update check. */
public interface UpdateInterface {
	void onSuccess();
	void onFail();
	void onCancel();
	void onContinue();
}
