/*
 * Builds a JSON-shaped statistics record for a user action and hands it to DataStatisticsManager
 * along with the current connection type. Device fields are captured once, in the private
 * constructor, from the static context, so setActivity must be called before the first
 * getInstance. SetArgument packs its arguments into SetStatisticsBuriedPoint, an AsyncTask that
 * assembles the record off the main thread. After a closeCenter action, that task clears the
 * singleton and context. startHeart queues a heartbeat record on a shared static timer, and
 * stopHeart cancels it.
 */
package com.minovan.util.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.minovan.util.PMNetworkReceiver;
import com.selnevel.utils.Common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StatisticalEventMgr {

	private static StatisticalEventMgr instance = null;
	/**
	 * Holds the application context taken in setActivity, not the context that was passed in.
	 */
	private static Context context;
	private static String spId;
	private PackageInfo packInfo = null;

	private String statistics_uuid;	// 设备ID
	private String ext_imsi;
	private String ext_mac;
	private String ext_phonemodel;			// 设备型号
	private String ext_resolution;			//设备分辨率
	private String ext_osversion;			//android版本
	private String ext_imei;
	
	private static Timer timer;

	/**
	 * 设置宿主Context
	 * @param ctx
	 */
	public static void setActivity(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void setSpId(String id) {
		spId = id;
	}
	
	public static Context getHostActivity() {
		return context;
	}

	public static StatisticalEventMgr getInstance() {
		if (instance == null)
			instance = new StatisticalEventMgr();
		return instance;
	}
	
	/**
	 * Resets the singleton and context; the heartbeat timer keeps running, and setActivity must be
	 * called again before the next getInstance.
	 */
	public static void clean(){
		instance = null;
		context = null;
	};


	@SuppressWarnings("deprecation")
	private StatisticalEventMgr() {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		// Each ext_ field is a ready "key":"value" fragment; for example, 1080 by 1920 pixels
		// gives "resolution":"1080*1920".
		ext_resolution = "\"resolution\":\"" + width +"*"+height+ "\"";
		ext_phonemodel = "\"phonemodel\":\"" + android.os.Build.MODEL + "\"";
		
		ext_osversion = "\"osversion\":\"" + android.os.Build.VERSION.RELEASE + "\"";
		
		// The IMSI and IMEI values are wrapped in square brackets inside the quoted string.
		ext_imsi = "\"imsi\":\"[" + Common.getImsi(context) + "]\"";
		ext_imei = "\"imei\":\"[" + Common.getImei(context) + "]\"";
		ext_mac = "\"mac\":\""+Common.getMac(context)+"\"";
		
		statistics_uuid = "\"uuid\":\"" + Common.getDeviceId(context) + "\"";
		PackageManager packageManager = context.getPackageManager();

		try {
			// packInfo stays null when the lookup fails.
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 设置统计数据
	 * 
	 * @param act
	 *            行为
	 * @param ct
	 *            时间戳
	 * @param ext_Args 
	 * @param ext_info_string
	 * 	 附加信息的
	 */
	@SuppressWarnings("unchecked")
	public void SetArgument(String act, long ct, String ext_info_string, ActExtType type, String... ext_Args){
		boolean isOpen = false;
		
		// The local isOpen is false, so calls return here and no task starts.
		if(!isOpen){
			return;
		}
		
		ArrayList<String> extArgs = new ArrayList<String>();
		// Extras needed by type: two for EXT_CREATE_ORDER and EXT_CLICK_EVENT, one for
		// EXT_CANCEL_ORDER, EXT_PAY_SUCCESS and EXT_DOWNLOAD_PAY; fewer makes getExtInfoString
		// throw in the background.
		for(String arg:ext_Args){
			extArgs.add(arg);
		}	
		
		// The connection type is taken at call time, not when the task runs.
		int curConnectType = PMNetworkReceiver.getConnectedType(context);
		new SetStatisticsBuriedPoint().execute(act, ct, ext_info_string,type,curConnectType,extArgs);
	};
	
	private String getExtInfoString(String ext_info_string,ActExtType type,ArrayList<String> extArgs) {
		String ext_info = null;

		// type must be non-null for this switch. Example: EXT_CREATE_ORDER with o1 and extras 6
		// and g9 gives "orderId":"o1","amount":"6","gameId":"g9"; values are inserted without
		// escaping, so a quote inside one breaks the record.
		switch (type) {
		case EXT_HEART_BEAT:
			ext_info = null;
			break;
		case EXT_OPEN_CENTER:
		case EXT_CLOSE_CENTER:
		case EXT_REFRESH:
			ext_info = null;
			break;
		case EXT_OPEN_GAME:
		case EXT_GAME_DETAIL:
		case EXT_CLOSE_DETAIL:
		case EXT_GAME_LOGIN:
		case EXT_GAME_OUT:
		case EXT_IN_GAME:
			ext_info = "\"gameId\":\""+ext_info_string+"\"";
			break;
		case EXT_CREATE_ORDER:
			ext_info = "\"orderId\":\"" + ext_info_string+"\""+
					",\"amount\":\"" + extArgs.get(0) + "\""+
					",\"gameId\":\"" + extArgs.get(1) + "\"";
			break;
		case EXT_CANCEL_ORDER:
		case EXT_PAY_SUCCESS:
			ext_info = "\"orderId\":\"" + ext_info_string+"\""+
					",\"gameId\":\"" + extArgs.get(0) + "\"";
			break;
		case EXT_OPEN_CHANNEL:
		case EXT_CLOSE_CHANNEL:
			ext_info = "\"channelId\":\"" + ext_info_string + "\"";
			break;
		case EXT_DOWNLOAD_PAY:
			ext_info = "\"amount\":\"" + ext_info_string + "\"" + 
					",\"gameId\":\"" + extArgs.get(0) + "\"";
			break;
		case EXT_CLICK_EVENT:
			ext_info = "\"pageDesc\":\"" + ext_info_string+"\""+
					",\"zoneDesc\":\"" + extArgs.get(0) + "\"" +
					",\"itemDesc\":\"" + extArgs.get(1) + "\"";
			break;

		// Every current constant has its own case, so only constants added later land here, and
		// they add no ext fields.
		default:
			break;
		}

		return ext_info;
	}

	public void startHeart(){
		if(timer == null){
			// The timer is static, so calling startHeart while it runs does nothing; the first
			// beat fires immediately.
			timer = new Timer("heart");
			// 每5分钟发送一次心跳
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					SetArgument("heartbeat", System.currentTimeMillis(), null, ActExtType.EXT_HEART_BEAT);
				}

			}, 0, 300000);
		}
	}

	public void stopHeart(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
	}
	
	private class SetStatisticsBuriedPoint extends AsyncTask<Object, Void, String>{
		@Override
		protected String doInBackground(Object... paramsIn) {	
			
			String act = (String) paramsIn[0];
			// The timestamp arrives boxed and is parsed back from its text form.
			long ct = Long.parseLong(paramsIn[1].toString());		
			String ext_info_string = (String) paramsIn[2];
			ActExtType type = (ActExtType) paramsIn[3];			
			int nettype = Integer.parseInt(paramsIn[4].toString());
			ArrayList<String> extArgs = (ArrayList<String>) paramsIn[5];
			
			String statistics_sp_id;	// 接入商ID
			String statistics_uid;	// 用户ID
			String statistics_act;	// 行为
			String statistics_ct;		// 时间戳
			String statistics_version;	// APP版本
			String statistics_ext;	// 扩展信息		
			String ext_os;			//APP运行系统
			
			ext_os = "\"os\":\"android\"";
			String ext_info = getExtInfoString(ext_info_string,type,extArgs);

			// uid is always the empty string.
			statistics_uid = "\"uid\" :";
			statistics_uid += "\"" + "" + "\"";

			statistics_act = "\"act\":\"" + act + "\"";

			statistics_ct = "\"ct\":\"" + ct + "\"";

			statistics_version = "\"version\":\"" + packInfo.versionName + "\"";

			statistics_sp_id = "\"spId\":\"" + spId + "\"";

			// Resulting shape: {"uuid":..,"uid"
			// :"","act":..,"ct":..,"ext":{"os":"android","mac":..,..,"spId":..},"version":..};
			// spId sits inside ext, and a null spId is written as the text null.
			statistics_ext = "\"ext\":{" + ext_os + ","+ ext_mac + "," + ext_phonemodel + "," + ext_imsi + ","
							+ ext_resolution + "," + ext_osversion + "," + ext_imei;
			if (ext_info != null && ext_info.length() != 0)
				statistics_ext += ("," + ext_info);

			statistics_ext += ("," + statistics_sp_id);
			statistics_ext += ("}");

			String api = "{" + statistics_uuid + "," + statistics_uid + "," + statistics_act + "," + statistics_ct + "," + statistics_ext + "," + statistics_version + "}";

			DataStatisticsManager.GetInstance().addStatisticsPoint(api,nettype,type);		
			
			// The action name goes on to onPostExecute; a null action becomes the text null.
			return ""+paramsIn[0];
		}
		
		@Override
		protected void onPostExecute(String act) {
			super.onPostExecute(act);
			// Runs on the main thread after the record has been handed off; a closeCenter action
			// then drops the singleton and context.
			if(act.equals("closeCenter")){
				StatisticalEventMgr.clean();
			}
		}
	}
	
	public enum ActExtType {
		EXT_OPEN_CENTER, // 打开游戏中心     -----------ext_args : "",gameID = ""
		EXT_CLOSE_CENTER, // 关闭游戏中心   -----------ext_args : "",gameID = ""
		EXT_OPEN_CHANNEL, // 点击大分类    -----------ext_args : "",gameID = ""
		EXT_CLOSE_CHANNEL, // 停留在大分类---------ext_args : "",gameID = ""
		EXT_HEART_BEAT, // 心跳包 ---------ext_args : "",gameID = ""
		EXT_OPEN_GAME, // 点击游戏   ----gameId
		EXT_GAME_DETAIL,// 点击游戏详情页     ---gameId
		EXT_CLOSE_DETAIL,   // 停留在游戏详情页 ---gameId
		EXT_REFRESH, //刷新  ---------ext_args : "",gameID = ""
		EXT_IN_GAME, //in-game
		/*兼容Center，保留作用登录，登出，下单，支付------------------------*/
		EXT_GAME_LOGIN, //inCenterGameLogin
		EXT_GAME_OUT,   //inCenterGameLogout
		EXT_CREATE_ORDER, //inCenterCreateOrder
		EXT_CANCEL_ORDER,   //inCenterCancelOrder
		EXT_PAY_SUCCESS,    //inCenterPaySuc
		/*兼容Center，保留作用,目前只打了流量支付点------------------------*/
		EXT_DOWNLOAD_PAY,	//在线支付打点趴，目前为流量支付，别的暂时不打
		EXT_CLICK_EVENT
	}

}
