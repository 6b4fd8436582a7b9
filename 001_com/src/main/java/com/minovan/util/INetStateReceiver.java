package com.minovan.util;

/**
 * Told by PMNetworkReceiver when the network changes (its NET_ codes).
 */
public interface INetStateReceiver {
	void OnNetStateChange(int state);
}
