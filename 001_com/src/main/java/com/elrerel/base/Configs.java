/*
 * Holds server URLs and payment channel ids, most of them as mutable statics. setTvStoreUrl
 * rewrites tvStoreUrl from the parts of an underscore-split channel id, reading parts 2 and 3 as a
 * key pair. For some pairs it also rewrites plugin_down_url and targetUrl. getPayChannelId maps
 * the same pair to one of the SP_ID constants. Code that reads these URLs sees the defaults until
 * setTvStoreUrl has run.
 */
package com.elrerel.base;

// Configs模块

public class Configs {
	private final static String TAG = Configs.class.getName();
	/**
	 * Public and non-final, so any code may reassign these; setTvStoreUrl does so for some
	 * channels.
	 */
	public static String MODULES_UPDATE_URL = "http://portal.example/lolipop/modulesupdate/modulesvers.php";
	public static String targetUrl = "http://portal.example/lolipopdata/logger/logger.php";
	public static String clientUrl = "http://portal.example/lolipop/ctrl/client/client.php";
	private static String tvStoreUrl = "http://store.example/lolitest/aatest/bin/index.html";
	public static String plugin_down_url = "http://10.10.10.218/download/a5plugs.zip";
	
	/**
	 * Returned by getPayChannelId when parts 2 and 3 match the corresponding pair.
	 */
	public static final String SP_ID_OTT_HUANWANG = "10001";
	public static final String SP_ID_LT_TIANJIN = "10002";
	public static final String SP_ID_OTT_ALI = "10003";
	public static final String SP_ID_OTT_DANGBEI = "10004";
	public static final String SP_ID_LT_WOCHENG = "10005";
	public static final String SP_ID_OTT_HAIXIN = "10006";
	public static final String SP_ID_OTT_SHAFA = "10007";
	
	public static final int TV_RECEIVE_MSG_PORT = 1820;
	
	public static String getTvStoreUrl() {
		return tvStoreUrl;
	}

	/**
	 * Works in two steps. First it builds a generic URL from parts 2 and 3 joined by "_": under
	 * the test path when part 4 is "test", otherwise under the normal path when there are at least
	 * four parts. Then a chain of exact pair matches overrides that result. For example
	 * ["a","b","ott","xyz"] matches no override and keeps the normal path with "ott_xyz". A null
	 * array leaves every URL unchanged.
	 */
	public static void setTvStoreUrl(String[] channelId) {
		if(channelId != null && channelId.length > 4 && channelId[4].equals("test")) {
			tvStoreUrl = "http://portal.example/lolitest/" + channelId[2] + "_" + channelId[3] + "/bin/";
		}
		else if(channelId != null && channelId.length > 3) {
			tvStoreUrl = "http://portal.example/lolipop/" + channelId[2] + "_"  + channelId[3] + "/";
		}
		
		//部分运营商及CP的URL单独设置
		if(channelId != null && "lt".equals(channelId[2]) && "tianjin".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/testhall/lt/";
		}
		else if(channelId != null && "lt".equals(channelId[2]) && "wocheng".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolipop/cpserver/urlauth/index.html?authurl=";
			plugin_down_url = "http://portal.example/lolipop/download/a5plugs.zip";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "huanwang".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolipop/bbt/index.html?channelId=space_tv_ott_huanwang";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "ali".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolitest/dangbei/index.html?channelId=space_tv_ott_dangbei";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "changhong".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolitest/aatest/bin/";
		}
		else if(channelId != null && "dx".equals(channelId[2]) && "zhejiang".equals(channelId[3])) {
			tvStoreUrl = "http://203.0.113.10:8088/lolitest/";
			plugin_down_url = "http://203.0.113.10:8088/lolipop/download/plugs.zip";
			// This pair also sets targetUrl to an empty string.
			targetUrl = "";
		}
		else if(channelId != null && "dx".equals(channelId[2]) && "jiangsu".equals(channelId[3])) {
			tvStoreUrl = "http://203.0.113.20:9002/";
			plugin_down_url = "http://203.0.113.20:9002/plugs.zip";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "haixin".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolipop/bbt/index.html?channelId=space_tv_ott_haixin";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "dangbei".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolipop/bbt/index.html?channelId=space_tv_ott_dangbei";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "shafa".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolipop/bbt/index.html?channelId=space_tv_ott_17051701";
		}
		else if(channelId != null && "dx".equals(channelId[2]) && "chongqing".equals(channelId[3])) {
			tvStoreUrl = "http://portal.example/lolitest/dangbei/index.html?channelId=space_tv_dx_chongqing";
		}
		else if(channelId != null && "ott".equals(channelId[2]) && "test".equals(channelId[3])) {
			tvStoreUrl = "http://10.10.10.133:8080/TV/lolihall/games/dalaoshu_noaudio/index.html";
		}
		
		Logger.i(TAG, "tvStoreUrl: " + tvStoreUrl);
		Logger.i(TAG, "plugin_down_url: " + plugin_down_url);
	}
	
	/**
	 * Maps parts 2 and 3 to an SP_ID constant; unmatched pairs and the three pairs listed below
	 * return "". Nothing is checked first, so a null array or one with fewer than four parts
	 * throws.
	 */
	public static String getPayChannelId(String[] channelId) {
		String spId = "";
		if("lt".equals(channelId[2]) && "tianjin".equals(channelId[3])) {
			spId = SP_ID_LT_TIANJIN;
		}
		else if("lt".equals(channelId[2]) && "wocheng".equals(channelId[3])) {
			spId = SP_ID_LT_WOCHENG;
		}
		else if("ott".equals(channelId[2]) && "huanwang".equals(channelId[3])) {
			spId = SP_ID_OTT_HUANWANG;
		}
		else if("ott".equals(channelId[2]) && "ali".equals(channelId[3])) {
			spId = SP_ID_OTT_ALI;
		}
		//这些渠道没有支付渠道号
		else if(("ott".equals(channelId[2]) && "changhong".equals(channelId[3])) ||
				("dx".equals(channelId[2]) && "zhejiang".equals(channelId[3])) ||
				("dx".equals(channelId[2]) && "jiangsu".equals(channelId[3]))) {
			spId = "";
		}
		else if("ott".equals(channelId[2]) && "dangbei".equals(channelId[3])) {
			spId = SP_ID_OTT_DANGBEI;
		}
		else if("ott".equals(channelId[2]) && "haixin".equals(channelId[3])) {
			spId = SP_ID_OTT_HAIXIN;
		}
		else if("ott".equals(channelId[2]) && "shafa".equals(channelId[3])) {
			spId = SP_ID_OTT_SHAFA;
		}
		
		Logger.i(TAG, "spId: " + spId);
		return spId;
	}
}
