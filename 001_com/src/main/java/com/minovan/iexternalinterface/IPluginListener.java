package com.minovan.iexternalinterface;

import android.view.View;

/**
 * Host listener of a plugin: its view is ready, it finished, or the disk is full.
 */
public interface IPluginListener {
	void Plugin_Start(Object obj, View view);
	void Plugin_Finish();
	void onNoEnoughSpace();
}
