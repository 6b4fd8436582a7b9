// Stand-in for the TV store module's TvStoreManager: only the web page's view that the JS bridge
// (JavaInterface.javascriptExecute, type 2) reaches by name.
package com.elrerel.tvstore;

import org.chromium.android_webview.test.AwTestContainerView;

public class TvStoreManager {
	public static AwTestContainerView mAwTestContainerView = new AwTestContainerView();
}
