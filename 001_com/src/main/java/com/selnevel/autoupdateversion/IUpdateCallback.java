/*
 * Declares the callbacks an updater uses to report the update check, download progress, completion
 * and cancellation.
 */
package com.selnevel.autoupdateversion;

public interface IUpdateCallback {

	//检查更新完毕
	void checkUpdateCompleted(Boolean wantToUpdate,CharSequence msg);
	//下载进度改变
	void downloadProgressChanged(int progress);
	//下载完毕
	void downloadCompleted(Boolean success,CharSequence error);
	//取消下载
	void downloadCanceled();
}
