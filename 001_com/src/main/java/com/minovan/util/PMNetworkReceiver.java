/*
 * Broadcast receiver that, on a connectivity-change broadcast, classifies the active network into
 * one of the NET_ codes and hands that code to each non-null registered listener. Listeners live
 * in one static list shared by every receiver instance and caller. setReceiver or addReceiver fill
 * the list, and removeReceiver or clearReceiver empty it. getConnectedType can also be called on
 * its own to read the current code without waiting for a broadcast.
 */
package com.minovan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selnevel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class PMNetworkReceiver extends BroadcastReceiver {
    public static final int NET_NO = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    public static final int NET_UNKNOWN = 5;
    public static final int NET_ETHERNET = 6;
    public static final int MOBILE_OTHER = 7;

    // 监听网络状态变化
	private static List<INetStateReceiver> mNetStateList=new ArrayList<INetStateReceiver>();
	private static INetStateReceiver mNetStateReceiver=null;
	@Override
	public void onReceive(Context context, Intent intent) {
        // With no listener registered, the broadcast is ignored before connectivity is queried.
        if(mNetStateList.size()<1){
        	return ;
        }
		// Only connectivity-change broadcasts are acted on; any other action is dropped.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			ConnectivityManager pConnectManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);			
			pConnectManager.getActiveNetworkInfo();
			for (INetStateReceiver recv : mNetStateList) {
				// Null entries are skipped, and the type is read again through getConnectedType
				// for each listener, so each listener gets the state at its own turn.
				if(recv!=null){
					recv.OnNetStateChange(getConnectedType(context));
				}
			}
	    	if (Common.DEBUG)
	    		Log.i("netlog", "netReceive  The network has changed = " +android.os.Process.myPid());
		}
	}
	
	// 获取当前网络状态，0为无网络，1为wifi,2为2G网络，3，为3G
	public static int getConnectedType(Context context) {
		// NET_NO (0) is returned when there is no active network or it reports itself unavailable.
		int nStateCode = PMNetworkReceiver.NET_NO;
		ConnectivityManager pConnectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = pConnectManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				nStateCode = PMNetworkReceiver.NET_WIFI;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				// Example: an active mobile network with subtype LTE yields NET_4G (4), HSPA+
				// yields NET_3G (3), and a subtype not listed yields NET_UNKNOWN (5).
				switch (networkInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS: // 联通2g
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2g
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					nStateCode = PMNetworkReceiver.NET_2G;break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信3g                      
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					nStateCode = PMNetworkReceiver.NET_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					nStateCode = PMNetworkReceiver.NET_4G;
					break;
				default:
					nStateCode = PMNetworkReceiver.NET_UNKNOWN;
				}
				break;
			// These transports, Bluetooth and WiMAX included, share the single code MOBILE_OTHER
			// (7).
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_BLUETOOTH:
			case ConnectivityManager.TYPE_DUMMY:
				nStateCode = PMNetworkReceiver.MOBILE_OTHER;
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				nStateCode = PMNetworkReceiver.NET_ETHERNET;
				break;
			default:
				nStateCode = PMNetworkReceiver.NET_UNKNOWN;
			}
		}

		return nStateCode;
	}
	
	/**
	 * Appends just as addReceiver does, only without logging; it does not replace earlier
	 * listeners.
	 */
	public static void setReceiver(INetStateReceiver receiver){
		mNetStateList.add(receiver);
	}
	
	public static void addReceiver(INetStateReceiver receiver){
    	Log.i("netlog", "netReceive addReceiver = " +android.os.Process.myPid());
		mNetStateList.add(receiver);
	}
	
	public static void removeReceiver(INetStateReceiver receiver){
		// List.remove drops only the first equal entry, so a listener added twice stays registered
		// once.
		mNetStateList.remove(receiver);
	}
	
	public static void clearReceiver(){
		mNetStateList.clear();
	}
	
}
