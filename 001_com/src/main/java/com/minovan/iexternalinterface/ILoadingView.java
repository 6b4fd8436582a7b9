package com.minovan.iexternalinterface;

/**
 * Loading view of the host: start, progress (0..1) and end of a plugin's loading.
 */
public interface ILoadingView {
	void LoadingStart(String pTitle);
	void LoadingProgress(String pTitle, float pPercentage);
	void LoadingFinish(String pTitle);
}
