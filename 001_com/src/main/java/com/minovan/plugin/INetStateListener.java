package com.minovan.plugin;

/**
 * Told by LayaPluginManager when the network changes (PMNetworkReceiver's NET_ codes).
 */
public interface INetStateListener {
	void onNetStateChange(int state);
}
