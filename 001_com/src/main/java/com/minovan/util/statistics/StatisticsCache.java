/*
 * Keeps statistics event JSON strings in a private SharedPreferences file named statisticsCache,
 * keyed by each event's ct field, so they persist until sent. addCacheData stores one event,
 * commitCacheData joins every stored event and passes the text to DataStatisticsManager, and
 * removeElementByTimestamp deletes the events listed in a JSON array by their ct values.
 */
package com.minovan.util.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsCache {
	private static Timer timer ;
	private static StatisticsCache instance = null;
	
	/**
	 * Resolved when the singleton is constructed, so StatisticalEventMgr.getHostActivity() must
	 * already return a usable Context before the first getInstance call.
	 */
	SharedPreferences sharedPreferences = StatisticalEventMgr.getHostActivity().getSharedPreferences("statisticsCache",
			Context.MODE_PRIVATE);
	
	private StatisticsCache(){}
	
	public static StatisticsCache getInstance(){
		if(instance==null){
			instance = new StatisticsCache();
		}
		return instance;
	}
	
	public void addCacheData(String data){
		String eventTime = findTimestampFromJsonObject(data);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A later event with the same ct replaces the earlier one, and events whose ct cannot be
		// read all share one key.
		editor.putString(eventTime, data);
		editor.commit();
	}
	
	public ArrayList<String> getCacheData(){
		ArrayList<String> cacheList = new ArrayList<String>();
		
		Map<String, ?> allContent = sharedPreferences.getAll();
		for (Map.Entry<String, ?> entry : allContent .entrySet()) {
			cacheList.add((String)entry.getValue());
		}
		return cacheList;
	}
	
	public void commitCacheData(){
		String  data = "";
        ArrayList<String> cacheList = getCacheData();
        // Values are joined with commas and no enclosing brackets, e.g. {"ct":"1"} and {"ct":"2"}
        // become {"ct":"1"},{"ct":"2"}; the order follows the map's iteration, not ct order.
        for(int i=0;i<cacheList.size();i++){  
            if(i == 0){
            	data = cacheList.get(i);
            }else{
            	data = data +","+ cacheList.get(i);
            }
        } 
        
        // An empty cache sends nothing.
        if(data.length()!=0){
        	DataStatisticsManager.GetInstance().sendStatisticsData(data);
        }
	}
	
	public void clearData(){
		sharedPreferences.edit().clear().commit();
	}
	
	public void removeElementByTimestamp(String data){
		// If data is not a valid JSON array the list is empty and no key is removed.
		ArrayList<String> cts = findTimestampFromJsonArray(data);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for(int i=0;i<cts.size();i++){
			editor.remove(cts.get(i));
		}
		editor.commit();
	}
	
	private ArrayList<String> findTimestampFromJsonArray(String data){
		ArrayList<String> cts = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(data);
			for(int i=0;i<jsonArray.length();i++){
				JSONObject obj = (JSONObject)jsonArray.get(i);
				String ct = obj.optString("ct");
				cts.add(ct);
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		}	
		return cts;
	}
	
	private String findTimestampFromJsonObject(String data){
		String ct = "";
		JSONObject obj;
		try {
			obj = new JSONObject(data);
			ct = obj.optString("ct");
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		return ct;
	}
}
