/*
 * Downloads a named plugin through DownloadProxy, then loads it as a dex jar and hands the
 * resulting IPlugin to PluginProxy. LoadGamePlugin builds the PluginInfo and DownloadProxy and
 * calls prepare with this object as the listener. onDownloadStart shows the loading view, whose
 * implementation starts a worker thread that calls prepareDownload. onDownloadResult ends in
 * onPrepareFinished, which either installs the jar or reports failure. Callbacks may arrive on any
 * thread, so UI work is posted to the main looper, and events are also forwarded to the caller's
 * listener.
 */
package com.minovan.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.minovan.download.DownloadProxy;
import com.minovan.download.IDownloadSessionListener;
import com.minovan.ilayaplugin.IPlugin;
import com.minovan.util.ILayaShowModule;
import com.selnevel.utils.Common;
import com.selnevel.utils.FileUtils;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.LogUtil;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PluginPlayer implements IDownloadSessionListener
{
	private Context m_context = null;
	private PluginProxy m_proxy = null;
	private PluginInfo m_pluginInfo = null;
	
	private ILayaShowModule m_showModule = null;
	private boolean isLoadingViewShow = false;
	private Handler mHandlerOnUi = null;

	private String m_JarPath;
	private String m_SoPath;
	
	private boolean isDownloadingGamePluginFailed = false;
	private int hasDownloadSize = 0;
	private boolean m_isDownloading = false;
	private PluginProgressDialog m_loadingDialog = null;

	private DownloadProxy m_downloadProxy = null;

	private IDownloadSessionListener mDownloadLis = null;

	public PluginPlayer(Context _context, PluginProxy proxy, ILayaShowModule showModule, IDownloadSessionListener _lis)
	{
		m_context = _context;
		m_proxy = proxy;
		m_showModule = showModule;
		this.mDownloadLis = _lis;
	}
	/**
	 * Static, so loaders are shared by every instance and keyed by full dex path. A path that
	 * fails to install is removed in onPrepareFinished so that the next attempt builds a fresh
	 * loader.
	 */
	private static Map<String, DexClassLoader> mClassLoaderCache = new HashMap<String, DexClassLoader>();
	private DexClassLoader getDexClassLoader(Context _context, String dexPath)
	{
		DexClassLoader dexClassLoader = mClassLoaderCache.get(dexPath);
		if (dexClassLoader == null) 
		{
			// On a cache miss, the optimized-dex directory is the plugin's own directory, so
			// m_pluginInfo must already be set by LoadGamePlugin. The parent is this class's
			// loader, so IPlugin resolves to the same class on both sides of the cast.
			if (Common.DEBUG)
				LogUtil.d("PluginManager", "getDexClassLoader---pluginName:" + dexPath);
			// DexClassLoader
			dexClassLoader = new DexClassLoader(dexPath,
					FileUtils.getPluginDir(m_context, m_pluginInfo.getName()), null, getClass().getClassLoader());
			// cache
			if (dexClassLoader != null) {
				mClassLoaderCache.put(dexPath, dexClassLoader);
			}
		}
		return dexClassLoader;
	}
	/**
	 * The Handler is created lazily on the main looper, so posted runnables run on the UI thread
	 * whatever thread calls this.
	 */
	private void runOnUiThread(Runnable runnable) {
		if (mHandlerOnUi == null)
			mHandlerOnUi = new Handler(Looper.getMainLooper());
		mHandlerOnUi.post(runnable);
	}

	private void setGamePluginSize(PluginInfo gamePluginInfo, long pluginSize)
	{
		if(Common.DEBUG) LogUtil.d("PluginManager", "PluginManager.setGamePluginSize total size："+pluginSize);
		gamePluginInfo.setSize(pluginSize);
	}
	private void showLoadingView()
	{
		// Set before the view is shown, which may happen asynchronously, so that a repeated
		// onDownloadStart does not show it twice.
		isLoadingViewShow = true;
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			showLoadingViewImpl();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showLoadingViewImpl();
				}
			});
		}
	}

	//开始检查插件了
	public void showLoadingViewImpl()
	{
		// The view is shown here, then prepareDownload is moved to a new thread so the proxy's
		// preparation does not run on the calling UI thread.
		m_showModule.onShowLoadingView();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				prepareDownload();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public void prepareDownload() {

		 m_downloadProxy.prepareDownload(this);
	}
	
	public void exit()
	{
		hiddenLoadingView();

		if(m_downloadProxy !=null)
		{
			// Passes true to the cancel; once the proxy reports back, LayaPluginManager resumes
			// background downloading on the main thread.
			m_downloadProxy.CancelDownload(true, new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean aBoolean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LayaPluginManager.getInstance().ResumeBackgroundDownload();
						}
					});
				}
			});
		}
		// Cleared right after the cancel is requested, so later calls that pass m_context pass
		// null.
		m_context = null;
	}
	public void hiddenLoadingView()
	{
		if (m_showModule != null && isLoadingViewShow)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				hiddenLoadingViewImpl();
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hiddenLoadingViewImpl();
					}
				});
			}
		}
	}
	
	private void hiddenLoadingViewImpl()
	{
		isLoadingViewShow = false;
		m_showModule.onHideLoadingView();
	}


	@SuppressLint("NewApi")
	public IPlugin installGamePlugin(String _dexPath)
	{
		IPlugin plugin = null;
		try
		{
			JsConfig.getInstance().getPluginJsInfo(m_pluginInfo.getName());
			DexClassLoader dexLoader = getDexClassLoader(m_context, _dexPath);
			// The class to instantiate is named per plugin by LayaPluginManager. It needs a public
			// constructor taking a single Context, which is found and invoked below with
			// m_context.
			String reflectClass = LayaPluginManager.getInstance().getReflectClass(m_pluginInfo.getName());
			if(Common.DEBUG) LogUtil.d("PluginManager", "PluginManager.installPlugin plugin:" + _dexPath + " reflect class = " + reflectClass);
			Class<?> clazz = dexLoader.loadClass(reflectClass);
			Class<?> paramTypes[] = new Class[1];
			paramTypes[0] = Context.class;
			
			Constructor cons = clazz.getConstructor( paramTypes );
			Object arg[] = new Object[1];
			arg[0] = m_context;
			plugin = (IPlugin) cons.newInstance( arg );
		}
		catch(Exception e)
		{
			if(Common.DEBUG) LogUtil.d("PluginManager", "Exception:" + e.getMessage());
			e.printStackTrace();
			// Any failure here returns null: a missing class, a missing constructor, or a class
			// that is not an IPlugin. onPrepareFinished treats null as a failed load.
			return null;
		}
		
		return plugin;
	}

	@Override
	public void onDownloadStart(String productName)
	{
		if(!isLoadingViewShow)
		{
			// Shown only on the first start event; showing it also starts prepareDownload on a
			// worker thread.
			showLoadingView();
		}
		if(mDownloadLis != null)
			mDownloadLis.onDownloadStart(productName);
	}

	@Override
	public void onPause(String productName)
	{

	}

	/**
	 * The byte-count form of progress is ignored; only the percent form below drives the UI and
	 * the caller's listener.
	 */
	@Override
	public void onDownloadProgress(String productName, long curSize, long totalSize)
	{

	}

	private void _onDownloadProgress(String productName, float percent)
	{
		if(m_showModule!=null)
			m_showModule.onLoadingProgress(percent);
		if(mDownloadLis!=null)
		mDownloadLis.onDownloadProgress(productName,percent);
	}

	@Override
	public void onDownloadProgress(final String productName, final float percent)
	{
		// Switches to the main thread when needed, so the show module and the caller's listener
		// receive percent progress on the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			_onDownloadProgress(productName, percent);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					_onDownloadProgress(productName, percent);
				}
			});
		}
	}

	@Override
	public void onNoEnoughSpace()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			mDownloadLis.onNoEnoughSpace();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					mDownloadLis.onNoEnoughSpace();
				}
			});
		}
	}

	@Override
	public void onDownloadResult(String productName, int status)
	{
		// Every result goes through onPrepareFinished, with status 0 and the download status
		// passed as the error code. Only a download status of 0 leads to installing the jar, and
		// the caller's listener is told afterwards.
		onPrepareFinished(0, status);
		if(mDownloadLis != null)
			mDownloadLis.onDownloadResult(productName, status);
	}

	/**
	 * @param status status value, only logged
	 * @param errorCode non-zero means the preparation failed
	 */
	public void onPrepareFinished(int status, int errorCode)
	{
		if(Common.DEBUG) LogUtil.d("PluginManager", "PluginManager.onPrepareFinished status="+status+"errorCode="+errorCode);
		// Cleared on both outcomes, so the next LoadGamePlugin call starts a new attempt.
		m_isDownloading = false;
		if (errorCode != 0)
		{
			isDownloadingGamePluginFailed = true;
			hiddenLoadingView();
		}
		else
		{
			String jarPath = FileUtils.getPluginDir(m_context, m_pluginInfo.getName());
			setJarSoPath(jarPath);
			// The init jar name is appended to the plugin directory as is, with no separator
			// added. For example, "/x/p/" plus "init.jar" gives "/x/p/init.jar".
			String initJar = m_JarPath + m_pluginInfo.getInitJarName();
			IPlugin gamePlugin = installGamePlugin(initJar);
			if (gamePlugin == null)
			{
				if(Common.DEBUG) LogUtil.d("PluginManager", "installPlugin failed");
				mClassLoaderCache.remove(initJar);// 清除Cache
				m_proxy.dispatchMessage(102, null); // load failed
				hiddenLoadingView();
			}
			else
			{
				m_proxy.dispatchMessage(100, gamePlugin); // load succeeded
				hiddenLoadingView();
			}
		}
	}

	/**
	 * 设置so和jar包的存放路径
	 * 
	 * @param _path
	 */
	public void setJarSoPath(String _path)
	{
		// Jar and so files share one directory, so both paths take the same value.
		this.m_JarPath = _path;
		this.m_SoPath = _path;
	}

	/**
	 * 获取so和jar包的存放路径
	 * 
	 * @return so包的存放路径
	 */
	public String getSoPath()
	{
		return m_SoPath;
	}

	/**
	 * 加载指定插件，未在下载时开始准备下载
	 */
	public void LoadGamePlugin(String _pluginName)
	{
		if(Common.DEBUG) LogUtil.d("PluginManager", "PluginManager.LoadPlugin engine name："+_pluginName);
		// Calls made while a download is in progress are ignored, even ones for a different plugin
		// name, because m_isDownloading is cleared only in onPrepareFinished.
		if (!m_isDownloading)
		{
			hasDownloadSize = 0;
			m_pluginInfo = new PluginInfo(_pluginName);
			m_downloadProxy = new DownloadProxy(m_context, _pluginName);
			// The size is read from the proxy and stored on the PluginInfo before preparation
			// starts.
			long gamePluginSize = m_downloadProxy.getPluginSize();
			setGamePluginSize(m_pluginInfo, gamePluginSize); //update gamePluginInfo's size
			m_isDownloading = true;
			m_downloadProxy.prepare(this);
		}
	}
}
