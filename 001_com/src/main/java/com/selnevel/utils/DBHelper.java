/*
 * Manages a single app-wide SQLite key/value cache: one table, t_cache_data, in
 * "layastore.cache.db", where each key has a text value and a creation timestamp. getInstance
 * creates the helper once. getData reads a row, and addOrUpdateURLData updates the row if
 * checkDataExist finds it and inserts it otherwise. The db field is reassigned on every call.
 */
package com.selnevel.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {
	private DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        // Uses the application context because the helper lives in a static field and must not
        // keep an Activity alive.
        super(context.getApplicationContext(), DBNAME, factory, VERSION);
    }
	
	/** 
	 * 手动设置版本号
	 * @param context 
	 * @param factory
	 * @param version 版本号
	 */  
	public DBHelper(Context context,  SQLiteDatabase.CursorFactory factory,
			int version) {
		// A public constructor that does not set mInstance, so objects built with it are separate
		// from the shared singleton.
		super(context.getApplicationContext(), DBNAME, factory, version);
	}
	
    private static final String DBNAME = "layastore.cache.db";
    private static final int VERSION = 1;//默认数据库版本为1
    
	private static DBHelper mInstance = null;
	
	private SQLiteDatabase db;
	
	 /** 
     * 获得单例对象 
     * @param context 上下文对象 
     * @return DBHelper 
     */  
    public static DBHelper getInstance(Context context) {  
        // The first call decides the instance; later calls return it whatever context or factory
        // they pass.
        if (mInstance == null) {  
        		mInstance = new DBHelper(context.getApplicationContext(), null);
        }  
          
        return mInstance;  
    }  
    
    public static DBHelper getInstance(Context context,  SQLiteDatabase.CursorFactory factory) {  
        if (mInstance == null) {  
        		mInstance = new DBHelper(context.getApplicationContext(), factory);
        }  
        return mInstance;  
    }
    
    /**释放单例**/
    public static void release(){
    	// Only clears the static reference; the next getInstance call builds a new helper.
    	mInstance = null;
    }
	/** 
	 * 生命周期函数，当数据库第一次被创建的时候被调用	 
	 * @param db 数据库
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is the primary key, so each key has at most one row; this is why getData reads only
		// the first cursor row.
		String[] tabSqls = {
				"CREATE TABLE IF NOT EXISTS t_cache_data(key TEXT PRIMARY KEY, cacheData TEXT, createTime TEXT)"
				};
		for(int i=0;i<tabSqls.length;i++)
		{
			db.execSQL(tabSqls[i]);
		}
	}
	/** 
	 * 生命周期函数，当数据库版本改变时 该方法将被调用 
	 * @param db 数据库
	 * @param oldVersion 老版本
	 * @param currentVersion 当前版本
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion,
			int currentVersion) {		
		
	}
	
	public String[] getData(String key)
	{
		String[] resultData = null;
		try{
			// Each call gets a database from the helper and stores it in the shared db field.
			db = getReadableDatabase(); // 获取可读数据库

			Cursor cursor = db.rawQuery("select cacheData,createTime from t_cache_data where key = ?",
						                new String[] { key }); // 实参代替占位符
			if (cursor.moveToNext()) // 游标向下移动，没有数据则返回false
							
			{

				String cacheData = cursor.getString(0);
				String createTime = cursor.getString(1);

				// A two-element result; callers such as Common.getUserToken check for length 2
				// before using index 0.
				resultData = new String[] { cacheData, createTime };
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}
	
	
	/**
	 * 添加或者修改缓存数据
	 */
	public synchronized void addOrUpdateURLData(String key, String cacheData) {
		try {
			// The existence check chooses between update and insert. Both this method and
			// checkDataExist are synchronized on the helper, so two writers using the same
			// instance cannot both decide to insert the same key.
			boolean isExists = checkDataExist(key);
			
			db = getWritableDatabase();
			
			// createTime is stored as text in the pattern "yyyy-MM-dd HH:mm:ss", in the device's
			// local time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(isExists) {
				db.execSQL("update t_cache_data set cacheData =?, createTime = ? where key =? ", 
						new String[]{cacheData, sdf.format(new Date()), key});
			} else {
				db.execSQL("insert into t_cache_data (key, cacheData, createTime) values(?, ?, ?)", 
						new String[]{key, cacheData, sdf.format(new Date())});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(Common.DEBUG){
				LogUtil.i("db", key);
			}
		}
	}
	
	/**
	 * Also returns false when the query throws, in which case the caller goes on to try an insert.
	 */
	private synchronized boolean checkDataExist(String key)
	{
		boolean exists = false;
		try
		{
			db = getReadableDatabase(); // 获取可读数据库

			Cursor cursor = db.rawQuery("select cacheData from t_cache_data where key = ?",
						                new String[] { key }); // 实参代替占位符
			if (cursor.moveToNext()) // 游标向下移动，没有数据则返回false
							
			{

				exists = true;
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return exists;
	}
	

}
