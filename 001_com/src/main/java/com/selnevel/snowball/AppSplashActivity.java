/*
 * Shows a startup ad through an ad class reached by reflection, then opens the game activity named
 * in the app's manifest metadata. onCreate asks that class to start its plugins and passes
 * adHandler, which gets the init, open and close results on the main thread. adHandler sets the
 * static adShowIsOver flag when showing has ended or failed. A background thread waits on that
 * flag and then posts to handler, which calls switch2NextView. Messages whose what is 222 carry ad
 * events and go to a statistics class instead.
 */
package com.selnevel.snowball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrerel.base.Logger;
import com.elrerel.base.ReflectUtil;
import com.elrerel.base.Utils;

import org.json.JSONArray;

/**
 * App的启动开屏页
 */
public class AppSplashActivity extends Activity {
	private static final String TAG = AppSplashActivity.class.getName();

	/**
	 * Class name passed to ReflectUtil.invoke with an empty first argument; the statistics calls
	 * pass DEX_LOADER_DATASTATISTICS in that place instead.
	 */
	public static final String CLASS_AD = "com.elrerel.ad.adsdk_space.AdManager";

	public static final String DEX_LOADER_DATASTATISTICS = "datastatistics";
	public static final String CLASS_DATASTATISTICS = "com.elrerel.data.statistics.protocal.UploadDataManager";


	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// adHandler goes to the ad class so results come back as Messages; leaving this screen
		// depends on one of those messages setting adShowIsOver.
		ReflectUtil.invoke("",
				CLASS_AD,
				"startPlugins",
				this, adHandler);
		// 等待开屏广告结束后再跳转
		new Thread(new Runnable() {
			@Override public void run() {
				// Spins until adHandler sets adShowIsOver, which is volatile so this thread sees
				// the write, then posts to handler so the switch runs on the main thread.
				while (!adShowIsOver) {

				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Holds the onAdOpened result from index 4 of the array; a false value also ends the wait.
	 */
	private static boolean adShowIsSuc = false;
	/**
	 * Static, so the value outlives this activity instance; nothing here resets it to false, so a
	 * later onCreate in the same process passes straight to the game.
	 */
	private static volatile boolean adShowIsOver = false;
	private Handler adHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A what of -1 ends the wait directly, and obj is not read.
			if(msg.what == -1)
				adShowIsOver = true;
			else
			{
				try{
					// Ad events: the Bundle's action, adtype, adopenresult and decs go to the
					// statistics class, and the return keeps the Bundle away from the JSONArray
					// cast below.
					if(msg.what == 222 && msg.obj != null) {
						Bundle bundle = (Bundle) msg.obj;
						ReflectUtil.invoke(DEX_LOADER_DATASTATISTICS,
								CLASS_DATASTATISTICS,
								"sendAdData",
								AppSplashActivity.this,bundle.getString("action"),bundle.getInt("adtype"),bundle.getBoolean("adopenresult"),bundle.getString("decs"));
						return;
					}

					// Other messages must carry a JSONArray: index 2 names the service, index 3
					// the callback and index 4 a boolean result, e.g. "openAd", "onAdOpened",
					// false ends the wait at once; a null obj does nothing.
					JSONArray info = (JSONArray) msg.obj;
					if(info != null) {
						String pluginServiceName = info.getString(2);
						String callbackName = info.getString(3);
						if (pluginServiceName.equals("init")) { // 初始化结果
							// After a successful init the splash ad is requested, and the wait
							// goes on until the openAd results arrive.
							if (info.getBoolean(4)) { // 初始化成功
								ReflectUtil.invoke("", CLASS_AD, "openAd", AppSplashActivity.this, 1, "appStart");
							} else {
								adShowIsOver = true;
							}
						} else if ("openAd".equals(pluginServiceName)) {
							if (callbackName.equals("onAdOpened")) {// 打开开屏结果
								adShowIsSuc = info.getBoolean(4);
								// A successful open keeps waiting for onAdCloseed; a failed open
								// ends the wait.
								if (!adShowIsSuc) adShowIsOver = true;
							} else if (callbackName.equals("onAdCloseed")) {// 关闭开屏
								adShowIsOver = true;
							}
						}
					}
				}catch (Exception e)
				{
					// Any failure, such as an obj of the wrong type, a missing index or a
					// reflection error, ends the wait so the app moves on to the game.
					adShowIsOver = true;
					Log.e(TAG,"" + e.toString());
					e.printStackTrace();
				}

			}
		}
	};


		/**
		 * Built during construction on the main thread, so the message from the wait thread runs
		 * switch2NextView on the UI thread.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch2NextView();
			}
		};

	private void initView(Context ctx) {
		RelativeLayout rootView = new RelativeLayout(ctx);
		String bgPath = "logo/haixin_p1.jpg";
		Bitmap bm = Utils.getImageFromAssetsFile(ctx, bgPath);
		if (bm != null) {
			Drawable drawable = new BitmapDrawable(bm);
			rootView.setBackgroundDrawable(drawable);
		} else {
			Logger.e(TAG, "bm of start is null in channel of haixin");
		}
		setContentView(rootView);
	}

	/**
	 * 跳转到下一个界面
	 */
	private void switch2NextView() {
		try {
			// If metaData is null or Game_Main_Activity_Name is missing, or no such activity
			// exists, the exception lands in the catch: a toast shows and this screen stays open.
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String mainActivityName = appInfo.metaData.getString("Game_Main_Activity_Name");
			Intent intent = new Intent();
			intent.setClassName(getPackageName(), mainActivityName);
			// userId and monthly pass through unchanged; monthly defaults to 0 and is sent as a
			// byte, so the receiver must read it with getByteExtra.
			String userId = getIntent().getStringExtra("userId");
			byte monthly = getIntent().getByteExtra("monthly", (byte) 0);
			Log.e("intent","userId:" + userId + "   monthly:" + monthly);
			intent.putExtra("userId", userId);
			intent.putExtra("monthly", monthly);
			startActivity(intent);
			finish();
		} catch (Exception e1) {
			Toast.makeText(this,"未添加Game_Main_Activity_Name", Toast.LENGTH_LONG).show();
		}
	}

}
