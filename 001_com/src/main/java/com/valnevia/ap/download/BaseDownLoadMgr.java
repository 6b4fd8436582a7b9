/*
 * Singleton that runs resumable downloads into /data/data/<packName>/xxDownloadTemp. Progress for
 * each file is saved as JSON in "<fileName>.xxconfig" files, which are loaded into a map when the
 * singleton is built. addDownTask takes the saved byte offset from that map and starts a
 * BaseDownLoader on a new thread. On failure the callback saves progress, decrements the retry
 * count and resubmits. The caller's handler finally gets DOWN_SUC or DOWN_FAIL with the info
 * object as msg.obj. getInstance(packName) must be called first, because the retry path and
 * BaseDownLoader depend on the instance and the static work path it sets.
 */
package com.valnevia.ap.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 下载任务管理器
 */
public class BaseDownLoadMgr { 
	// 单例
	private static BaseDownLoadMgr mDownloadMgr = null;
	
	/**
	 * These are the msg.what values sent to the caller's handler.
	 */
	public static final int DOWN_FAIL = 0; //下载失败
	public static final int DOWN_SUC = 1; //下载成功
	
	
	private static final String WORK_PATH_PRE = "/data/data/"; //下载路径
  	private static final String WORK_PATH_DIR = "/xxDownloadTemp"; //临时文件下
 	private static String mDownMgrWorkPath = null; //任务存储路径
 
	private static final String WORK_CONFIG_FILE_END = ".xxconfig"; //后缀名

	
	/**
	 * Keyed by file name; each value holds fname, fcursize, fvr and fpackname. It is filled from
	 * disk at construction and updated on every failed attempt.
	 */
	private Map<String,JSONObject> mDownInfoJsonMap =  new HashMap<String,JSONObject>(); 
	private BaseDownLoadMgr(String packName) {
		//设置下载的根目录
		setWorkPath(packName);
		//读取已保存的下载记录
		checkWorkDetails();
	}
 
	/**
	 * Only the first packName counts. Later calls return the same instance even when given a
	 * different name.
	 */
	public static BaseDownLoadMgr getInstance(String packName) {
		if (mDownloadMgr == null) {
			mDownloadMgr = new BaseDownLoadMgr(packName);
		}
		return mDownloadMgr;
	}
	
	/**
	 * Returns null until getInstance(packName) has been called.
	 */
	public static BaseDownLoadMgr getInstance() { 
		return mDownloadMgr;
	}

	
	/**
	 * 添加下载任务，结果通过handler报告
	 */
	public void addDownTask(BaseDownLoadInfo downLoadInfo,final Handler uiHandler) {
		//获取当前下载的大小
		downLoadInfo.setCurSize(checkCurFileDetails(downLoadInfo));
      	// The offset is 0 when no record exists, so a new file starts at byte 0. A saved fcursize
      	// of 40960 resumes with the header "bytes=40960-".
      	startDownTask(downLoadInfo,uiHandler);
	}
	
 	public static  String getWorkPath(){
		return mDownMgrWorkPath; 
	}
	public static  String getFileConfigEnd(){
		return WORK_CONFIG_FILE_END; 
	}

	private void startDownTask(BaseDownLoadInfo downLoadInfo,final Handler uiHandler) {
		try {
			// The BaseDownLoader constructor opens the temporary file. If that throws, the catch
			// below does the same save-decrement-retry work as a failed download.
			BaseDownLoader baseDownLoader = new BaseDownLoader(downLoadInfo,uiHandler, new BaseDownLoader.IBaseDownloadCallback() {

				//开始下载
				public void onStart(BaseDownLoadInfo baseDownloadInfo) {
				}

				//下载中
				public void onProgress(BaseDownLoadInfo baseDownloadInfo) {
				}

				//下载结束
				public void onEnd(boolean isSuccess, BaseDownLoadInfo baseDownloadInfo,Handler uiHandler) {
					if (isSuccess) {
						Message msg = uiHandler.obtainMessage(); 
						msg.what= DOWN_SUC; 
	 					msg.obj = baseDownloadInfo;
						uiHandler.sendMessage(msg); 
						if(baseDownloadInfo.getNotifyId() == 10001){
 						}else if(baseDownloadInfo.getNotifyId() == 10002){
 						}else if(baseDownloadInfo.getNotifyId() == 10003){
 						}
					}else{ 
						// Progress is saved before the retry, so addDownTask reads the offset just
						// reached. For example, a failure at 40960 of 100000 bytes with 3 retries
						// left saves 40960, sets retries to 2 and resubmits from 40960. The
						// resubmission runs on the failed download's thread and starts a new
						// thread.
						saveWorkDetails(baseDownloadInfo); //保存工作信息
						baseDownloadInfo.setRetryTimes(baseDownloadInfo.getRetryTimes()-1);
						if(baseDownloadInfo.getRetryTimes()>0){
							//重新提交任务
							getInstance().addDownTask(baseDownloadInfo,uiHandler);
						}else{ 
							Message msg = uiHandler.obtainMessage(); 
							msg.what= DOWN_FAIL;
							msg.obj = baseDownloadInfo;
							uiHandler.sendMessage(msg);  
						}
					}
				}
			});
			
			//启动线程，下载
			new Thread(baseDownLoader).start();
		} catch (Exception e) {
			saveWorkDetails(downLoadInfo); //保存工作信息
			downLoadInfo.setRetryTimes(downLoadInfo.getRetryTimes()-1);
			if(downLoadInfo.getRetryTimes()>0){
				//重新提交任务
				getInstance().addDownTask(downLoadInfo,uiHandler);
			}else{
			    Message msg = uiHandler.obtainMessage(); 
				msg.what= DOWN_FAIL; 
   				msg.obj = downLoadInfo;
				uiHandler.sendMessage(msg);
				 
				 
				StringBuffer sBuffer = new StringBuffer();
		        StackTraceElement[] stackTraceElements = e.getStackTrace();
		        sBuffer.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\r\n");
		        for (StackTraceElement stackTraceElement : stackTraceElements) {
		            sBuffer.append(stackTraceElement).append("\r\n");
		        }  
 		        if(downLoadInfo.getNotifyId() == 10001){
					
				}else if(downLoadInfo.getNotifyId() == 10002){
					
				}else if(downLoadInfo.getNotifyId() == 10003){
 				}
			} 
		}
	}
	
	//检测当前文件大小
	private long checkCurFileDetails(BaseDownLoadInfo baseDownLoadInfo){
		// Returns 0 when there is no record or when fcursize cannot be read as a long.
		long tcursize = 0;
		JSONObject tjson = null;
		tjson = mDownInfoJsonMap.get(baseDownLoadInfo.getFileName());
		if(tjson!=null){
			try { 
				tcursize = tjson.getLong("fcursize"); 
			} catch (JSONException e) { 
				Log.i("checkCurFileDetails","jsonfail");
			}
 		}
		return tcursize;
	}
	
	//设置下载的根目录
	private void setWorkPath(String packName){
		// For a packName of a.b this gives /data/data/a.b/xxDownloadTemp. The path is stored in a
		// static field that BaseDownLoader reads.
		mDownMgrWorkPath = WORK_PATH_PRE + packName + WORK_PATH_DIR;
   		//检测工作文件夹是否存在
		mkdir(mDownMgrWorkPath);
	}
	
	//生成目录
	private void mkdir(String dir){
		File dirx = new File(dir);
  		if(!dirx.isDirectory()){
  			dirx.mkdirs();
 		}
	}
	//2、检测工作文件夹
	private void checkWorkDetails(){
		loadDownConfig();
	}
	
	//3、保存工作信息
	private void saveWorkDetails(final BaseDownLoadInfo baseDownloadInfo){
		// Only the name, offset, version and package are saved. URL, size and MD5 must come from
		// the caller again on each submission.
		JSONObject tJson = null;
		try { 
			tJson = new JSONObject();
			tJson.put("fname", baseDownloadInfo.getFileName());
			tJson.put("fcursize", baseDownloadInfo.getCurSize());
			tJson.put("fvr", baseDownloadInfo.getVer());
			tJson.put("fpackname", baseDownloadInfo.getPackName());
			
			// The record is written to disk first and then to the map, which is what
			// checkCurFileDetails reads.
			saveDownConfig(baseDownloadInfo.getFileName(),tJson); //存入本地配置文件中
			mDownInfoJsonMap.put(baseDownloadInfo.getFileName(), tJson); //存入map表中，方便查询当前大小
		} catch (JSONException e) { 
			Log.i("saveWorkDetails","jsonfail");
		}
	}
	
	//4、读取配置文件记录
	private void loadDownConfig() {
		try {
			String tData = "";
 			File[] files = new File(mDownMgrWorkPath).listFiles(); // 读取
 			for (int i = 0; i < files.length; i++) {
 				File f = files[i];
 				if (f.isFile()) {
 					// Only files ending in .xxconfig are parsed. The map key is the name up to the
 					// first occurrence of the suffix, so "game.apk.xxconfig" gives "game.apk".
 					if (f.getPath().substring(f.getPath().length() - WORK_CONFIG_FILE_END.length()).equals(WORK_CONFIG_FILE_END)) { // 判断如果是配置文件，则进行读取
						FileInputStream tFileInputStream = new FileInputStream(f);
						if (tFileInputStream == null) {
 							return;
						}
						// The whole file is read into one buffer sized to its length, with a
						// single read call.
						byte[] content = new byte[(int) f.length()];
						tFileInputStream.read(content);
						tFileInputStream.close();
						// The text is decoded with the platform default charset, the same one
						// saveDownConfig uses to encode.
						tData = new String(content); 
 						JSONObject tJson = new JSONObject(tData);
 						//存入本地配置文件map
   					    mDownInfoJsonMap.put(f.getName().substring(0,f.getName().indexOf(WORK_CONFIG_FILE_END)),tJson);
   					} 
 				}
 			}
		} catch (IOException e) {
			// An IOException or malformed JSON in any one file ends the loop, so the remaining
			// config files are not loaded.
			Log.i("loaddoitResult","iofail");
		} catch (JSONException e) {
			Log.i("loaddoitResult","jsonfail");
		} 
	}
	
	//5、保存配置文件
	private void saveDownConfig(String filename,JSONObject jsonData){
		if(jsonData!=null&&filename!=null){
	        FileOutputStream tFileOutputStream = null; 
			try {
				
				// The path is work dir + separator + file name + suffix. It is the name
				// loadDownConfig strips and the file BaseDownLoader.resetDownFile deletes after
				// success.
				String tFpath = mDownMgrWorkPath + File.separator + filename + WORK_CONFIG_FILE_END;
				//如果存在，先删除原有的记录，并更新
				File sFile = new File(tFpath);
				// The old record is deleted and then rewritten, so each file keeps only its latest
				// offset.
				if (sFile.exists()) {
					sFile.delete();
				}
				tFileOutputStream = new FileOutputStream(tFpath);
				tFileOutputStream.write(jsonData.toString().getBytes());
				tFileOutputStream.flush();
				tFileOutputStream.close();
				tFileOutputStream = null;
 			} catch (IOException e) {
 				Log.i("saveDownConfig","IOfail");
				if (tFileOutputStream != null) {
					try {
						tFileOutputStream.close();
					} catch (IOException closeError) {
					}
				}
			}
		} 
	}
}
