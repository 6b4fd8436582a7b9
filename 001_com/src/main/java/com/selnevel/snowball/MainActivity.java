/*
 * Hosts a game plugin inside a full-screen activity. onCreate builds a hidden game layer and a
 * loading overlay, reads settings from config and sets the proxies for remote plugins. After the
 * APK update check it initializes LayaPluginManager, then configures and starts the layaAirPlugin
 * plugin. The plugin reports back through the IPluginListener and ILoadingView callbacks:
 * Plugin_Start shows the game view, and LoadingProgress updates the overlay text. Lifecycle and
 * key events go to PluginSDK, LayaPluginManager, ModulesManager and a RemoteManager reached by
 * reflection, whose mouse mode can swallow keys.
 */
package com.selnevel.snowball;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minovan.iexternalinterface.ILoadingView;
import com.minovan.iexternalinterface.IPluginListener;
import com.minovan.plugin.ISelneVelPlugin;
import com.minovan.plugin.LayaPluginManager;
import com.selnevel.autoupdateversion.AutoUpdateAPK;
import com.selnevel.config.config;
import com.selnevel.utils.StaticConfig;
import com.elrerel.base.ReflectUtil;
import com.elrerel.main.ModulesManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.PluginLauncher;
import plugin.PluginSDK;

public class MainActivity extends Activity implements  IPluginListener, ILoadingView{

	Handler handler = new Handler();
	PluginLauncher launcher;

    private String url;

	private SurfaceView mViewForAvoidingBlink;
	private FrameLayout gameLayout = null;
    private FrameLayout mLoadingLayout=null;
    private String mUrl = "";

	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long m_nBackPressTime=0;
	/**
	 * Compared in Plugin_Start with the stored fullscreen preference; nothing here changes it, so
	 * it stays true.
	 */
	private boolean mIsFullScreen=true;
	/**
	 * Set by disableNativeBackPressed; once true, onBackPressed does nothing for the rest of this
	 * instance, because nothing resets it.
	 */
	private boolean mDisableBackPressed = false;
	
    private ISelneVelPlugin mPlugin;
    /**
     * Points to the most recently created activity; onDestroy does not clear it.
     */
    public static MainActivity instance;

	private TextView mLoadingText;
	private PluginSDK mPluginSDK; // 外部插件类，可以和插件通信和处理插件请求

	private ValueCallback<Boolean> mOpenGameCallback; // 打开游戏完成的回调

	/**
	 * Filled once by the static block and shared by all instances, e.g. "sensor_landscape" maps to
	 * SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
	 */
	protected static Map<String,Integer> OriMap=new HashMap<String, Integer>();
	protected String conchOrientation;
	
	static{
		OriMap.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		OriMap.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		OriMap.put("user", ActivityInfo.SCREEN_ORIENTATION_USER);
		OriMap.put("behind", ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		OriMap.put("sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		OriMap.put("nosensor", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		OriMap.put("sensor_landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		OriMap.put("sensor_portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		OriMap.put("reverse_landscape", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		OriMap.put("reverse_portrait", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		OriMap.put("full_sensor", ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("","onCreate: MainActivity");
		instance = this;
		// The window feature and flags are set before any content view is added, since
		// requestWindowFeature must come before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, Gravity.TOP);

		// gameLayout starts null on each new instance, so this block builds the game layer once;
		// it stays GONE until Plugin_Start adds the plugin's view.
		if(gameLayout==null){
			gameLayout = new FrameLayout(this);
			gameLayout.setFocusableInTouchMode(true);

			addContentView(gameLayout, layoutParams);

			//为了在刚加入或移除SurfaceView 的时候不出现闪屏,临时加了个SurfaceView,在显示出来以后立刻移除
			mViewForAvoidingBlink=new SurfaceView(this);
			gameLayout.addView(mViewForAvoidingBlink);

			gameLayout.setVisibility(View.GONE);
			gameLayout.post(new Runnable() {
				@Override
				public void run() {
					gameLayout.removeView(mViewForAvoidingBlink);
				}
			});

			// RemoteManager is reached through the "remote" loader name and gets the game layer;
			// the key handlers below query the same class.
			ReflectUtil.invoke("remote", "com.elrerel.remote.RemoteManager", "onCreate", this,
					gameLayout);
		}

		// Only the exact string "true" enables the splash path; null or any other value, such as
		// "TRUE", disables it.
		String strNeedSplash = config.GetInstance().getConfig("Splash");
		boolean needSplash;
		if(strNeedSplash != null && strNeedSplash.equals("true"))
			needSplash = true;
		else
			needSplash = false;

		if(mLoadingLayout == null){
			mLoadingLayout = new FrameLayout(this);
			mLoadingLayout.setLayoutParams(layoutParams);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View loadingView = inflater.inflate(R.layout.main_loading,null);

			mLoadingLayout.addView(loadingView,layoutParams);
			mLoadingLayout.setBackgroundColor(Color.BLACK);

			mLoadingLayout.setFocusableInTouchMode(true);
			mLoadingLayout.setFocusable(true);

			// Added after gameLayout, so the overlay draws on top of the game layer until
			// cancelPopupwindow hides it.
			addContentView(mLoadingLayout, layoutParams);

			mLoadingText = (TextView)findViewById(R.id.pluginLoadingText);

			String channel = config.GetInstance().getConfig("channel");

			// Without splash, the background and spinner appear at once, and the ali logo shows
			// only for channel "ali"; with splash, the background and spinner come after 1000 ms
			// and the logo never shows.
			if(!needSplash) {
				loadingView.setBackgroundResource(R.drawable.splash_landscape);
				Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.loading_rotate);
				findViewById(R.id.rotate_loading).setVisibility(View.VISIBLE);
				findViewById(R.id.rotate_loading).startAnimation(anim);

				if (channel != null && channel.equals("ali")) {
					findViewById(R.id.ali_logo).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						loadingView.setBackgroundResource(R.drawable.splash_landscape);

						Animation anim = AnimationUtils
								.loadAnimation(MainActivity.this, R.anim.loading_rotate);

						findViewById(R.id.rotate_loading).setVisibility(View.VISIBLE);
						findViewById(R.id.rotate_loading).startAnimation(anim);
					}
				}, 1000);
			}
		}

		launcher = new PluginLauncher(this);
		// The callback ignores its result, and nothing below waits for it.
		launcher.initialize(config.GetInstance().getPluginManagerSpid(), new ValueCallback<Byte>() {
			@Override public void onReceiveValue(Byte aByte) {

			}
		});

		// 设置访问远程插件时使用的代理
		LayaPluginManager.getInstance().setHttpUrlConnectionProxy(
				config.GetInstance().getHttpUrlConnectProxyIP(),
				config.GetInstance().getHttpUrlConnectProxyPort());
		LayaPluginManager.getInstance().setHttpClientProxy(
				config.GetInstance().getHttpClientProxyIP(),
				config.GetInstance().getHttpClientProxyPort());

		String strLayaCache=getCacheDir().toString()+"/LayaCache";
		File cacheFolder=new File(strLayaCache);
		if(!cacheFolder.exists()){
			cacheFolder.mkdir();
		}

		mUrl = config.GetInstance().getHallUrl();

		conchOrientation = "landscape";
		// Passed to LayaPluginManager.Initialization as the extra parameters; it is final so the
		// nested callbacks can capture it.
		final JSONObject extJson = new JSONObject(); // 参数，自由定义
		try {
			extJson.put("gameId", "100");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Also receives pause, resume and destroy from this activity, and is later handed to the
		// plugin as its external proxy.
		mPluginSDK = new PluginSDK(this);
		mPluginSDK.onCreated();


		StaticConfig.StaticConfigData data = StaticConfig.GetInstance().GetConfigData();
		Resources laRes = this.getResources();
		// The checksums of the native plugin jar and so file are copied from string resources into
		// the shared static config before the plugin manager initializes.
		data.NATIVEPLUGIN_JARMD5 = laRes.getString(R.string.pluginjarmd5_32);
		data.NATIVEPLUGIN_SOMD5 = laRes.getString(R.string.pluginsomd5_32);


		String curlProxyIp  = config.GetInstance().getConfig("curlProxyIP");
		String curlProxyPort  = config.GetInstance().getConfig("curlProxyPort");

		String webSocketProxyIp  = config.GetInstance().getConfig("websocketProxyIP");
		String webSocketProxyPort  = config.GetInstance().getConfig("websocketProxyPort");

		// Each proxy needs both IP and port; e.g. curlProxyIP x and curlProxyPort 8080 append
		// "&curlproxy=x:8080" to the game URL.
		if(curlProxyIp!=null && curlProxyPort!=null){
			mUrl+="&curlproxy="+curlProxyIp+":"+curlProxyPort;
		}
		if(webSocketProxyIp!=null && webSocketProxyPort!=null){
			mUrl+="&websocketproxy="+webSocketProxyIp+":"+webSocketProxyPort;
		}

		// The plugin manager is initialized only inside this update-check callback, whose integer
		// result is ignored, so the game starts only after that callback is delivered.
		AutoUpdateAPK.checkApkUpdate(MainActivity.this, new ValueCallback<Integer>() {
			@Override public void onReceiveValue(Integer integer) {
				LayaPluginManager.getInstance().Initialization(config.GetInstance().getPluginManagerSpid(),extJson,MainActivity.this,new ValueCallback<Byte>()
				{
					@Override
					public void onReceiveValue(Byte value) {
						// Any other result leaves the loading overlay showing and starts nothing.
						if(value == LayaPluginManager.CONFIG_INIT_OK)
						{ // 初始化成功
							// This activity serves as context, plugin listener and loading view;
							// the URL, orientation, full-screen flag and proxy are set before
							// Start is called.
							mPlugin = LayaPluginManager.getInstance().GetSelneVelPlugin("layaAirPlugin",MainActivity.this, MainActivity.this, MainActivity.this);
							mPlugin.SetOption("gameUrl", mUrl);
							mPlugin.SetScreenOrientation(conchOrientation);
							mPlugin.SetFullScreen(true);

							mPlugin.SetExternalPorxy(mPluginSDK);
							Log.e("LayaPluginActivity","LayaPluginActivity start game!!");

							mPlugin.Start("layaAirPlugin");
						}

					}

				});
			}
		});



	}
	@Override
	public void onPause()
	{
		super.onPause();
		// mPluginSDK is null after onDestroy, hence the check here and in onResume.
		if (mPluginSDK != null) {
			mPluginSDK.onPause();
		}
		LayaPluginManager.getInstance().onPause();
	}
	@Override
	protected void onRestart() {

		super.onRestart();

	}
	@Override
	public void onBackPressed() {
		if(mDisableBackPressed)
			return ;
		long curtm=System.currentTimeMillis();
		int MaxDelay=3500;
		
		// Exits the process when this press comes within 3500 ms of the last toasted press:
		// presses at t and t+2000 exit, while t and t+4000 only show the toast again and restart
		// the window.
		if(m_nBackPressTime!=0 && (m_nBackPressTime<=0||curtm-m_nBackPressTime<=MaxDelay)){
			System.exit(0);
			return;
		}
		
		m_nBackPressTime = System.currentTimeMillis();
		
		String strMsg=getString(R.string.laya_ZaiAnTuiChu);

		Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onNewIntent(final Intent intent){
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released and set to null, so the null checks in the lifecycle methods skip it from then
		// on.
		if (mPluginSDK != null) {
			mPluginSDK.onDestroy();
			mPluginSDK = null;
		}

		LayaPluginManager.getInstance().onDestroy();
		ModulesManager.destroy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPluginSDK != null) {
			mPluginSDK.onResume();
		}
		LayaPluginManager.getInstance().onResume();

		// Runs on every resume, not only the first one.
		ModulesManager.start(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ModulesManager.attachedToWindow(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.e("LayaBrowserService","dispatchKeyEvent: " + event.getAction() + " keycode = " + event.getKeyCode());

        // 将按键事件传递给RemoteManager
		ReflectUtil.invoke("remote", "com.elrerel.remote.RemoteManager", "dispatchKeyEvent", this,
				event);
		// In mouse mode the event is consumed here and reaches neither LayaPluginManager nor the
		// default dispatch.
		boolean isMouseShow = (boolean) ReflectUtil
				.invoke("remote", "com.elrerel.remote.RemoteManager", "isMouseModel",
						this);
		if(isMouseShow){
			return true;
		}

		// Only ACTION_DOWN and ACTION_UP go to the plugin manager; other actions still go on to
		// the default dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			LayaPluginManager.getInstance().onPluginKeyEvent("onKeyDown", event.getKeyCode());
		}else if(event.getAction() == KeyEvent.ACTION_UP)
		{
			LayaPluginManager.getInstance().onPluginKeyEvent("onKeyUp", event.getKeyCode());
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("LayaBrowserService","onKeyDown: " + keyCode);
		// Repeats the mouse-mode check, so a key that reaches the default handler is still
		// consumed while mouse mode is on.
		boolean isMouseShow = (boolean) ReflectUtil
				.invoke("remote", "com.elrerel.remote.RemoteManager", "isMouseModel",
						this);
		if(isMouseShow){
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("LayaBrowserService","onKeyUp: " + keyCode);
		boolean isMouseShow = (boolean) ReflectUtil
				.invoke("remote", "com.elrerel.remote.RemoteManager", "isMouseModel",
						this);
		if(isMouseShow){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void Plugin_Start(Object obj,View view) {
		// The loading overlay is not hidden here; it stays on top until cancelPopupwindow is
		// called.
		gameLayout.addView(view);
		gameLayout.setVisibility(View.VISIBLE);

		boolean curFull = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("fullscreen",
						false);
		// Reconciles full screen with the stored "fullscreen" preference (default false):
		// preference off with mIsFullScreen true sets the flag again, preference on with
		// mIsFullScreen false clears it, and equal values change nothing.
		if (!curFull && mIsFullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if( curFull && !mIsFullScreen )
			quitFullScreen();

		if(mOpenGameCallback != null) {
			mOpenGameCallback.onReceiveValue(true);
		}
	}
	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Drops the full-screen bit from the window attributes and also clears
		// FLAG_LAYOUT_NO_LIMITS, so the window is again kept within the screen.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	public void Plugin_Finish() {
		
	}

	@Override
	public void onNoEnoughSpace() {
		
	}
    /**
     * Hides the overlay added in onCreate and shows the game layer beneath it.
     */
    public void cancelPopupwindow() {
    	mLoadingLayout.setVisibility(View.GONE);
	}

	public void setLoadingExtra(int extra) {
		
	}

	public void disableNativeBackPressed() {
		mDisableBackPressed=true;
	}
	@Override
	public void LoadingStart(String pTitle) {

	}

	@Override
	public void LoadingProgress(String pTitle, float pPercentage) {
		// pPercentage is a fraction; e.g. 0.456 becomes 45, because the int cast truncates toward
		// zero.
		int percentage=(int)(pPercentage*100);
		Log.d("","XWalkUpdate progress: "+percentage);

		String loading=getResources().getString(R.string.selneVelLoading);
		String init=getResources().getString(R.string.selneVelLoading_init);

		// findViewById returns null if the inflated layout has no pluginLoadingText; otherwise the
		// text reads loading, two spaces, init, then the number and "%".
		if(mLoadingText != null)
			mLoadingText.setText(loading+"  "+init+percentage+"%");
	}

	@Override
	public void LoadingFinish(String pTitle) {
		
	}
}
