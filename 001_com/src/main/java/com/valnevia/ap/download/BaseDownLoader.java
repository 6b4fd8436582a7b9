/*
 * Downloads one BaseDownLoadInfo over HTTP into "<workPath>/<fileName>.tmp". It sends a RANGE
 * header starting at the saved offset and appends from that position. When the byte count reaches
 * the expected size, the temp file is renamed to "<workPath>/<fileName>" and its .xxconfig record
 * is deleted. Outcomes go to IBaseDownloadCallback.onEnd together with the caller's handler. The
 * constructor needs BaseDownLoadMgr's work path to be set already.
 */
package com.valnevia.ap.download;

import android.os.Handler;

import com.elrerel.base.HttpBaseReq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/** 
 * 下载者
 */
public class BaseDownLoader implements Runnable {
	
	private static final String TEMP_FILE_SUFFIX = ".tmp";
	
	private BaseDownLoadInfo mInfo = null;
	/**
	 * Byte offset in the temporary file. It is copied into mInfo after every chunk so a retry can
	 * resume from it.
	 */
	private long mCurPos = 0;
	private String mDownFilePath = "";
	private String mDownFileTempPath = "";
	private RandomAccessFile mDownFileTemp = null;
	private Handler mCallBackHand = null;
	
	/*
	*	开始下载的时候的提醒
	*  onStart: 提醒主程序下载的信息
	* 
	*  onProgress: 下载过程中的状态信息(暂时不用)
	* 
	*  onEnd: 下载结束时的信息，true表示成功下载；false表示下载过程中出错，可以重新放入下载队列
	*  回调时:要传回失败时的文件信息（BaseDownLoadInfo）
	*  
	 */
	public interface IBaseDownloadCallback {
		public void onStart(BaseDownLoadInfo baseDownloadInfo);
		public void onProgress(BaseDownLoadInfo baseDownloadInfo);
		/**
		 * isSuccess false means the task may be resubmitted. uiHandler is passed through unchanged
		 * for the callback to post to.
		 */
		public void onEnd(boolean isSuccess ,BaseDownLoadInfo baseDownloadInfo,Handler uiHandler);
	}

	private IBaseDownloadCallback mCallback;

	/**
	 * Throws IOException if the temporary file cannot be opened. BaseDownLoadMgr handles that as a
	 * failed attempt.
	 */
	public BaseDownLoader( BaseDownLoadInfo downinfo, Handler callbackHand, IBaseDownloadCallback callback) throws IOException {
		mInfo = downinfo;
		mCallback = callback;
		mCallBackHand = callbackHand;
		mCurPos = downinfo.getCurSize();
		// 初始化下载的文件地址及临时文件地址
		mDownFileTempPath = BaseDownLoadMgr.getWorkPath()
				+ File.separator
				+ downinfo.getFileName()
				+ TEMP_FILE_SUFFIX;
		mDownFilePath = BaseDownLoadMgr.getWorkPath() + File.separator
				+ downinfo.getFileName();
		mInfo.setFilePath(mDownFilePath);
		// 新建临时文件
		mDownFileTemp = new RandomAccessFile(mDownFileTempPath, "rw");
		// Seeks to the saved offset so new bytes follow the part already downloaded. The file is
		// not truncated.
		mDownFileTemp.seek(mCurPos);
	}

	public void run() {
		try {
			// 请求连接
			HttpURLConnection httpConnection = HttpBaseReq.getHttpURLConnection(mInfo.getUrl());
			httpConnection.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setRequestProperty(
					"User-Agent",
							"Mozilla/5.0" + "(Linux;U;Android 4.0.3;en-us;Nexus One Build.FRG83)"
							+ " AppleWebKit/553.1(KHTML,like Gecko) "
							+ "Version/4.0 Mobile Safari/533.1");
					
			
							// Asks the server for bytes from mCurPos to the end; 40960 gives
							// "bytes=40960-".
							httpConnection
									.setRequestProperty("RANGE", "bytes=" + mCurPos + "-");
	
							InputStream input = null;
							try {
								input = httpConnection.getInputStream();
							} catch (IOException e) { 
								// A connection failure is reported as a retryable failure with
								// code 303.
								mCallback.onEnd(false,mInfo,mCallBackHand);
								setLogs(mInfo,e,303);
								return;
							}
							// 服务器不支持断点续传，返回了整个文件：从头写
							if (mCurPos > 0 && httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								mCurPos = 0;
								mDownFileTemp.seek(0);
							}
	
							byte[] buffer = new byte[8192];
 							// 循环读取
							while (mCurPos != mInfo.getFileSize()) {
								int nRead = input.read(buffer, 0,
										buffer.length);
								if (nRead == -1) {
									break;
								}
	
								int nwrite = write(buffer, 0, nRead);
								// write has already reported the failure through onEnd, so
								// returning here avoids a second report.
								if (nwrite == -1) {
									return;
								}
								mCurPos += nwrite;
								mInfo.setCurSize(mCurPos);
							}
							httpConnection.disconnect();
							
							mDownFileTemp.close();
							
							// Success depends only on the final offset matching the expected size.
							// A stream ending at 99000 of 100000 bytes reports failure, and the
							// manager resubmits from 99000.
							goDownSuc();

		} catch (MalformedURLException e) { 
			mCallback.onEnd(false,mInfo,mCallBackHand); 
			 setLogs(mInfo,e,301);
		} catch (java.io.IOException e) { 
			mCallback.onEnd(false,mInfo,mCallBackHand); 
			 setLogs(mInfo,e,302);
		} catch (java.lang.Exception e) { 
			mCallback.onEnd(false,mInfo,mCallBackHand);
			 setLogs(mInfo,e,3);
        } finally {
			try {
				// Closing again here releases the file after early returns and exceptions as well.
				mDownFileTemp.close();
			} catch (IOException e) {
			}
		}
	}  
	
	//整理错误信息
	private void setLogs(BaseDownLoadInfo baseDownloadInfo,Exception e,int lval){
		StringBuffer sBuffer = new StringBuffer();
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        sBuffer.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\r\n");
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            sBuffer.append(stackTraceElement).append("\r\n");
        }
        if(baseDownloadInfo.getNotifyId() == 10001){
			
		}else if(baseDownloadInfo.getNotifyId() == 10002){
			
		}else if(baseDownloadInfo.getNotifyId() == 10003){
			
		}
	}
 

	//同步写文件处理
	private synchronized int write(byte[] buffer, int nStart, int nLen) {
		int n = -1;
		try {
			mDownFileTemp.write(buffer, nStart, nLen);
			n = nLen;
		} catch (java.lang.Exception e) { 
			mCallback.onEnd(false,mInfo,mCallBackHand);
 			 setLogs(mInfo,e,305);
		}
		return n;
	}

	//检测并下载成功后的目标文件
	private void goDownSuc() {
		// The temp file is renamed before onEnd(true), so the handler finds the finished file at
		// getFilePath.
		if (mCurPos == mInfo.getFileSize()) {
			resetDownFile(); 
			mCallback.onEnd(true,mInfo,mCallBackHand); 
		} else {
			mCallback.onEnd(false,mInfo,mCallBackHand); 
		}
	}
	
	//将临时文件改为正式文件，并删除配置记录
	public void resetDownFile() {
		File oldFile = new File(mDownFileTempPath);
		File newFile = new File(mDownFilePath);
        File newFileConfig = new File(mDownFilePath+BaseDownLoadMgr.getFileConfigEnd());
		// An existing target is deleted first because File.renameTo may fail when the destination
		// already exists, depending on the platform.
		if (newFile.exists()) {
			newFile.delete();
		}
		if (oldFile.renameTo(newFile)) { // Rename it
			oldFile.delete();
		}
		// Removes the on-disk progress record that saveDownConfig wrote for this file name.
		if (newFileConfig.exists()) {
			newFileConfig.delete();
		}
	}
}
