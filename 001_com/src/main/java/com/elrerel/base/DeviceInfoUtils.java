/*
 * Collects device facts: OS version, a brand-model string, Wi-Fi and Ethernet IPv4 addresses, MAC
 * addresses read from sysfs files, serial number and screen size. setParams exposes only the
 * version and brand-model getters by name. getMac prefers eth0 over wlan0, and both are read
 * through readMacAddressFile. That method's upper-case output is the form MacCutColon reduces to
 * 12 characters.
 */
package com.elrerel.base;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

// 设备信息模块

public class DeviceInfoUtils {
	private final static String TAG = DeviceInfoUtils.class.getName();
	
	public static Object setParams(String type, Object... arg) {
		Object result = null;
		try {
		    if(type.equals("getSysVersion")) {
				result = getSysVersion();
			}
		    else if(type.equals("getDeviceUa")) {
				result = getDeviceUa();
			}
		    else {
				Log.e(TAG, "setParams " + type + " is error");
			}
		} catch (Exception e) {
			Log.e(TAG, "setParams " + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getSysVersion() {
    	return Build.VERSION.RELEASE;
    }
	
	public static String getDeviceUa() {
    	// For example brand "X" and model "Y1" give "X-Y1".
    	return Build.BRAND + "-" + Build.MODEL;
    }
	
	public static String getWifiIp(Context ctx) {  
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);  
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
        // The address comes as a single int and is passed unchanged to Utils.intToIp.
        int ipAddress = wifiInfo.getIpAddress();  
        return Utils.intToIp(ipAddress);  
    }
  
    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * IPv4 address that is not loopback. It returns "" if enumeration throws and null if no
     * address qualifies.
     */
    public static String getEthernetIp() {  
    	String ipAddress = "";
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    ipAddress = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {  
                        return ipAddress;  
                    }  
                }  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
            return "";
        }  
        return null;  
    }
    
    /**
     * eth0 is used when its file gives a non-empty line, otherwise wlan0. If both give null or "",
     * the result is "".
     */
    public static String getMac() {
    	String mac = "";
    	String ethMac = getEth0MacAddress();
    	String wlanMac = getWlanMacAddress();
		if (ethMac != null && !ethMac.equals("")) {
			mac = ethMac;
		} else if (wlanMac != null && !wlanMac.equals("")) {
				mac = wlanMac;
		} else {
			Logger.e(TAG, "mac is null");
		}
    	
        return mac;
    }
    
    public static String getEth0MacAddress() {
       String macInfoPath = "/sys/class/net/eth0/address";
       return readMacAddressFile(macInfoPath);
    }
    
    public static String getWlanMacAddress() {
        String macInfoPath = "/sys/class/net/wlan0/address";
        return readMacAddressFile(macInfoPath);
     }
    
    /**
     * Returns the first line in upper case, or "" if the file cannot be opened or read. An empty
     * file makes readLine return null, so the upper-casing throws and null is returned.
     */
    public static String readMacAddressFile(String macInfoPath) {
    	String mac = "";
    	File f = new File(macInfoPath);
    	try {
	    	InputStream is = new FileInputStream(f);
	    	InputStreamReader inputreader = new InputStreamReader(is);
	    	BufferedReader buffreader = new BufferedReader(inputreader);          //一次读一行
	    	mac = buffreader.readLine (); 
	    	buffreader.close();
	        is.close();
	        mac = mac.toUpperCase();
    	}
    	catch (Exception e) {
    		Logger.e(TAG, "readMacAddressFile " + e.toString());
			e.printStackTrace();
		}
    	
        return mac;         
    }

    public static String getSerialNumber() {  
        return Build.SERIAL;  
    }
    
    /**
     * Expects the colon form "aa:bb:cc:dd:ee:ff" and takes two characters at offsets 0, 3, 6, 9,
     * 12 and 15. So "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". Input shorter than 17 characters
     * throws StringIndexOutOfBoundsException.
     */
    public static String MacCutColon(String mac) {
    	String mac12 = "";
    	mac12 = mac.substring(0, 2);
    	for(int i = 1; i < 6; i++) {
    		mac12 = mac12 + mac.substring(i * 3, i * 3 + 2);
    	}
    	
    	return mac12;
    }
    
    /**
     * Returns {width, height} in pixels of the default display, taken from its metrics.
     */
    public static int[] getScreenPx(Context ctx) {
    	int[] px = new int[] {0,0};
    	DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	display.getMetrics(dm);
    	px[0] = dm.widthPixels;
    	px[1] = dm.heightPixels;
        return px;
    }
}
