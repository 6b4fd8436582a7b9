/*
 * Routes a formatted statistics record by connection type. Offline and cellular records go to
 * StatisticsCache; on Wi-Fi a record is cached and also posted at once. Switching from cellular to
 * Wi-Fi stops the periodic commit timer and commits the cache; switching back starts the timer
 * again. A post reply, handled on the main looper, removes the cached entry it names.
 */
package com.minovan.util.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.minovan.util.PMNetworkReceiver;
import com.selnevel.utils.HttpUtils;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.StaticConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

public class DataStatisticsManager {
	// 统计数据上报地址
    public static String WEBSTATISTICS = StaticConfig.GetInstance().GetConfigData().WEBSTATISTICS;
	private static DataStatisticsManager instance = null;
	@SuppressWarnings("unused")
	private Context mCtx = null;
	// 发送缓存线程
	private static Timer timer;
	private DataStatisticsManager() {
	}
	/**
	 * Lazily created singleton; clean() drops it only through the flag checked at the end of
	 * addStatisticsPoint.
	 */
	public static DataStatisticsManager GetInstance() {
		if (instance == null)
			instance = new DataStatisticsManager();
		return instance;
	}
	private static boolean willClean = false;
	public static void clean(){
		willClean = true;
	}
	public void init(Context ctx) {
		mCtx = ctx;
	}
	/**
	 * @param data 打点数据
	 */
	public void addStatisticsPoint(String data,int curConnectType,StatisticalEventMgr.ActExtType type){
		//网络统计开关，若需要，将其缓存在本地等待发送
		boolean isOpen = false;
		// The local isOpen is false, so the method returns here and nothing below runs.
		if(!isOpen){
			return;
		}
		switch (curConnectType) {
		case PMNetworkReceiver.NET_NO:
			//无网络状态，数据写入缓存
			StatisticsCache.getInstance().addCacheData(data);
			
			break;

			//wifi状态，发送缓存数据和实时数据
		case PMNetworkReceiver.NET_WIFI:
			//首次连接wifi，将之前缓存的流量状态打点全部清空，清理的过程中，依旧存储running数据
			if(!isWifi){
				//暂停循环队列添加缓存数据
				stopStatisticsCacheSendTimer();
				//提交缓存数据
				StatisticsCache.getInstance().commitCacheData();
				isWifi = true;
			}
			StatisticsCache.getInstance().addCacheData(data);
			sendStatisticsData(data);
			
			break;
			
			//流量状态，将数据写入缓存
		case PMNetworkReceiver.NET_2G:
		case PMNetworkReceiver.NET_3G:
		case PMNetworkReceiver.NET_4G:
			StatisticsCache.getInstance().addCacheData(data);
			
			//当为充值状态时，即时打点数据
			if(type == StatisticalEventMgr.ActExtType.EXT_DOWNLOAD_PAY){
				sendStatisticsData(data);
				break;
			}
			
			// isWifi starts false, so cellular records that come before any Wi-Fi record never
			// start the timer; it starts only on the first cellular record after Wi-Fi.
			if(isWifi){
				//开启循环队列添加缓存数据
				startStatisticsCacheSendTimer();
				isWifi = false;
			}
			
			break;

		default:
			break;
		}
		
		// clean() takes effect here, so the next GetInstance builds a fresh manager.
		if(willClean&&instance!=null){
			instance=null;
		}
	}
	
	private boolean isWifi ;
	
	/**
	 * @param data 打点数据
	 */
	public void sendStatisticsData(String data){
		// Example: a record {...} becomes [{...}], a one-element array, which is then URL-encoded
		// as the layainfo parameter.
		data = "[" + data + "]";
		List<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
		try {
			mParams.add(new BasicNameValuePair("layainfo", URLEncoder.encode(data,"utf-8")));
		}  catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpUtils.HttpPost(WEBSTATISTICS, mParams, mHandler);
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(StatisticalEventMgr.getHostActivity().getMainLooper()){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://日志信息
				// A reply such as 1&x means success: the second field is URL-decoded and passed on
				// to remove the cached record it names, while any other status leaves the cache as
				// is.
				String []info = msg.obj.toString().split("&");
				if(info.length > 0){
					if(info[0] == null || info[0].length() == 0){
						return;
					}

					if(info[0].equals("1")){
						if(info[1] == null || info[1].length() == 0){
							return;
						}
						String data = URLDecoder.decode(info[1]);
						StatisticsCache.getInstance().removeElementByTimestamp(data);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void startStatisticsCacheSendTimer(){
		if(timer == null){
			timer = new Timer("StatisticsCacheSend");
			// A single static timer; the first commit runs immediately, then again after each
			// cellular commit interval until the timer is stopped.
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					StatisticsCache.getInstance().commitCacheData();
				}

			}, 0, JsConfig.getInstance().getLayaStoreConfig().getCellularCommitInterval());
		}
	}
	
	private void stopStatisticsCacheSendTimer(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
	}
	
}
