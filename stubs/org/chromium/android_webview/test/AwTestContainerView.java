// Stand-in for Chromium's AwTestContainerView (the view that holds the store's web page): only
// getAwContents, the page's contents.
package org.chromium.android_webview.test;

import org.chromium.android_webview.AwContents;

public class AwTestContainerView {
	private final AwContents awContents = new AwContents();

	public AwContents getAwContents() {
		return awContents;
	}
}
