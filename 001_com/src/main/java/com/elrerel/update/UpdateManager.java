/*
 * Downloads url on a thread named downModule through HttpBaseReq's connection factory, so the
 * proxy settings stored there apply. Outcomes are only logged, and the caller is not told when or
 * whether the file arrived.
 */
package com.elrerel.update;

import android.content.Context;

import com.elrerel.base.HttpBaseReq;
import com.elrerel.base.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

// 模块下载：先写 dir/tmpName，下完整后再替换 dir/name
public class UpdateManager {
	private static final String TAG = UpdateManager.class.getName();

	public static void downFile(Context ctx, final String url, final String dir, final String name,
			final String tmpName) {
		new Thread(new Runnable() {
			public void run() {
				File tmpFile = new File(dir, tmpName);
				try {
					new File(dir).mkdirs();
					HttpURLConnection conn = HttpBaseReq.getHttpURLConnection(url);
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					// Any status other than 200 stops here, before the temporary file is created.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Logger.e(TAG, "downFile " + url + " code " + conn.getResponseCode());
						return;
					}
					// The length is -1 when the server sends none, which skips the size check
					// below.
					long total = conn.getContentLength();
					long size = 0;
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						size += n;
					}
					out.close();
					in.close();
					conn.disconnect();
					if (total >= 0 && size != total) {
						Logger.e(TAG, "downFile " + url + " incomplete " + size + "/" + total);
						tmpFile.delete();
						return;
					}
					File file = new File(dir, name);
					// The old file is removed first so that renameTo does not meet an existing
					// target.
					file.delete();
					if (tmpFile.renameTo(file)) {
						Logger.i(TAG, "downFile " + file.getPath() + " done");
					} else {
						Logger.e(TAG, "downFile rename " + tmpFile.getPath() + " fail");
					}
				} catch (Exception e) {
					Logger.e(TAG, "downFile " + url + " " + e.toString());
					// A partial temporary file is removed here, while the file under name is only
					// deleted on the success path.
					tmpFile.delete();
				}
			}
		}, "downModule").start();
	}
}
