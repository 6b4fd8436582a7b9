// Stand-in for Chromium's AwContents (the web page): loadUrl keeps the javascript: urls it is
// given, in order, so the messages sent to the page can be seen.
package org.chromium.android_webview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AwContents {
	public final List<String> javascriptUrls = new CopyOnWriteArrayList<String>();

	public void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			javascriptUrls.add(url);
		}
	}
}
