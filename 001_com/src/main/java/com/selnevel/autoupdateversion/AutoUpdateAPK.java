/*
 * Each checkApkUpdate call builds a fresh instance that fetches the version JSON, compares
 * versionCode with the installed package and asks the user. The Handler given to HttpUtils is
 * created on the calling thread, so that thread needs a Looper, normally the UI thread.
 * Downloading runs on a worker thread, and progress, cancel and completion are posted back with
 * runOnUiThread to the IUpdateCallback methods, which own the ProgressDialog. A completed download
 * opens the system installer and does not call the callback.
 */
package com.selnevel.autoupdateversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import com.minovan.util.PluginUtils;
import com.selnevel.utils.HttpUtils;
import com.selnevel.utils.StaticConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks check_version_url for a newer apk ({"versionCode":N,"versionName":"..."}), offers it to
 * the user, downloads download_apk and hands it to the installer. When there is no newer version,
 * the check fails, the user declines or the download fails, the callback gets
 * 0 (no newer version), 1 (declined or download canceled) or -1 (failed).
 */
public class AutoUpdateAPK implements IUpdateCallback {
	private static final String TAG = "AutoUpdateAPK";
	private Activity mActivity;
	private ValueCallback<Integer> mCallback;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set by the dialog's cancel button on the UI thread and polled by the download thread, hence
	 * volatile.
	 */
	private volatile boolean mCanceled = false;
	private File mApkFile;

	private AutoUpdateAPK(Activity act, ValueCallback<Integer> callback) {
		mActivity = act;
		mCallback = callback;
	}

	public static void checkApkUpdate(Activity act, ValueCallback<Integer> callback) {
		new AutoUpdateAPK(act, callback).check();
	}

	private void check() {
		String url = StaticConfig.GetInstance().GetConfigData().CHECK_VERSION_URL;
		if (url == null || url.length() == 0) {
			finish(-1);
			return;
		}
		HttpUtils.GetJsonInThread(url, new Handler() {
			public void handleMessage(Message msg) {
				int localCode;
				int serverCode;
				String serverName;
				try {
					// Any what other than 1 parses "", which throws and so reports -1; a missing
					// versionCode or a failed package lookup reports -1 the same way.
					JSONObject obj = new JSONObject(msg.what == 1 ? (String) msg.obj : "");
					serverCode = obj.getInt("versionCode");
					// versionName is optional, so versionCode 12 without it shows as "12".
					serverName = obj.optString("versionName", "" + serverCode);
					localCode = mActivity.getPackageManager()
							.getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					Log.e(TAG, "check version " + e.toString());
					finish(-1);
					return;
				}
				Log.d(TAG, "local version " + localCode + " server version " + serverCode);
				// Only a strictly higher server code offers the update; an equal code reports 0.
				checkUpdateCompleted(serverCode > localCode, "发现新版本 " + serverName + "，是否更新？");
			}
		});
	}

	private void finish(int result) {
		if (mCallback != null)
			mCallback.onReceiveValue(result);
	}

	@Override
	public void checkUpdateCompleted(Boolean wantToUpdate, CharSequence msg) {
		if (!wantToUpdate) {
			finish(0);
			return;
		}
		// Not cancelable, so the dialog closes only through a button, and the flow always goes on
		// to download or to finish(1).
		new AlertDialog.Builder(mActivity).setTitle("版本更新").setMessage(msg).setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish(1);
					}
				}).show();
	}

	private void download() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage("正在下载新版本...");
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only sets the flag; the worker sees it after its current read returns.
						mCanceled = true;
					}
				});
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				downloadApk(StaticConfig.GetInstance().GetConfigData().DOWNLOAD_APK);
			}
		}).start();
	}

	// runs on a worker thread; the IUpdateCallback calls go to the UI thread
	private void downloadApk(String apkUrl) {
		HttpURLConnection conn = null;
		try {
			mApkFile = new File(mActivity.getExternalFilesDir(null), "update.apk");
			URL url = new URL(apkUrl);
			// The proxy is used only when both the IP and the port are set; a port that is not a
			// number fails the download with -1.
			if (PluginUtils.s_httpUrlConnectProxyIP != null && PluginUtils.s_httpUrlConnectProxyPort != null) {
				conn = PluginUtils.getProxyHttpUrlConnection(url, PluginUtils.s_httpUrlConnectProxyIP,
						Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(10000);
			// Thrown so that a bad status takes the same failure path as a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("response code " + conn.getResponseCode());
			long total = conn.getContentLength();
			long done = 0;
			int lastProgress = -1;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(mApkFile);
			byte[] buf = new byte[8192];
			int len;
			try {
				while ((len = in.read(buf)) != -1) {
					// The chunk that was just read when cancel is seen is not written.
					if (mCanceled)
						break;
					out.write(buf, 0, len);
					done += len;
					// done * 100 is computed in long, so 500,000 of 2,000,000 bytes gives 25. With
					// an unknown length (-1) the bar stays at 0, and posting only on change limits
					// the UI updates to about 101.
					final int progress = total > 0 ? (int) (done * 100 / total) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								downloadProgressChanged(progress);
							}
						});
					}
				}
			} finally {
				// Closes both streams even when a write fails, before the outer catch reports the
				// error.
				out.close();
				in.close();
			}
			if (mCanceled) {
				// A canceled download leaves no partial apk behind.
				mApkFile.delete();
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						downloadCanceled();
					}
				});
				return;
			}
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					downloadCompleted(true, null);
				}
			});
		} catch (final Exception e) {
			Log.e(TAG, "download apk " + e.toString());
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					downloadCompleted(false, e.toString());
				}
			});
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public void downloadProgressChanged(int progress) {
		mProgressDialog.setProgress(progress);
	}

	@Override
	public void downloadCompleted(Boolean success, CharSequence error) {
		// The dialog is dismissed on both outcomes before reporting.
		mProgressDialog.dismiss();
		if (!success) {
			finish(-1);
			return;
		}
		// 交给系统安装程序
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer open as a separate task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}

	@Override
	public void downloadCanceled() {
		mProgressDialog.dismiss();
		finish(1);
	}
}
