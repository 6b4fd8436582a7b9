/*
 * Callbacks for downloads keyed by productName: start, pause, progress in bytes or as a fraction,
 * a final status code, and lack of disk space.
 */
package com.minovan.download;

/**
 * Events of one plugin download (percent is 0..1).
 */
public interface IDownloadSessionListener {
	void onDownloadStart(String productName);
	void onPause(String productName);
	void onDownloadProgress(String productName, long curSize, long totalSize);
	void onDownloadProgress(String productName, float percent);
	void onDownloadResult(String productName, int status);
	void onNoEnoughSpace();
}
