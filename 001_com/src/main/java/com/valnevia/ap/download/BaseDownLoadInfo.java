/*
 * Holds the state of one download task: source URL, local file name, expected size, current byte
 * offset, final local path, notify id, MD5, package name, version and remaining retries.
 * BaseDownLoader advances the offset and sets the path. BaseDownLoadMgr reads the offset back from
 * saved records and counts the retries down.
 */
package com.valnevia.ap.download;

/** 
 * 下载消息信息管理
 */
 
public class BaseDownLoadInfo { 
	/**
	 * BaseDownLoadMgr decrements this after each failure and resubmits while the result stays
	 * above zero: 3 becomes 2 and 1, each followed by a retry, then 0 ends with DOWN_FAIL. A task
	 * therefore runs at most three times.
	 */
	private static final int DEFAULT_RETRY_TIMES = 3; //默认为3次
	private String mUrl=""; //地址
	private String mFileName=""; //文件名称（最后存储在本地的名称）
	/**
	 * Must be the exact byte length of the file. The downloader reads until the offset equals this
	 * value and treats any other final count as a failure.
	 */
	private long mFileSize = 0; //文件大小
	/**
	 * Updated after every chunk written. BaseDownLoadMgr.addDownTask overwrites it with the saved
	 * offset before each start.
	 */
	private long mCurSize = 0; //当前读取到的位置（如果是初次新建任务，则为零；如果大于零，则为继续上次的任务）
	/**
	 * BaseDownLoader replaces the value passed to the constructor with the work path plus the file
	 * name.
	 */
	private String mFilePath = ""; //下载成功后存放在本地的位置
	private int mNotifyId = 0; //关联其他事件的关键字标识符
	private String mMd5=""; //该文件的MD5
	private String mPackName = ""; //包名
	private String mVer = ""; //版本号
	private int mRetryTimes = 0; //失败重试的次数
	/*
	 *传入参数：下载任务要访问的网络地址、下载后存储的文件名称、文件长度、本地开始读取的位置、本地下载后存储的文件位置、本地标识符、MD5校验码、包名、版本号
	 */
	public BaseDownLoadInfo(String url,String filename,long filesize,long cursize,String filepath,int notifyid,String md5,String packname, String ver){
		mUrl = url;
		mFileName = filename;
		mFileSize = filesize;
		mCurSize = cursize;
		mFilePath = filepath;
		mNotifyId = notifyid;
		mMd5 = md5;
		mPackName = packname;
		mVer = ver;
		mRetryTimes = DEFAULT_RETRY_TIMES;
	}
	public void setUrl(String url){mUrl = url;}
	public String getUrl(){return mUrl;}
	public void setFileName(String filename){mFileName = filename;}
	public String getFileName(){return mFileName;}
	public void setFileSize(long filesize){mFileSize = filesize;}
	public long getFileSize(){return mFileSize;}
	public void setCurSize(long cursize){mCurSize = cursize;}
	public long getCurSize(){return mCurSize;}
	public void setFilePath(String filepath){mFilePath = filepath;}
	public String getFilePath(){return mFilePath;}
	public void setNotifyId(int notifyid){mNotifyId = notifyid;}
	public int getNotifyId(){return mNotifyId;}
	public void setMd5(String md5){mMd5 = md5;}
	public String getMd5(){return mMd5;}
	public void setPackName(String packname){mPackName = packname;}
	public String getPackName(){return mPackName;}
	public void setVer(String ver){mVer = ver;}
	public String getVer(){return mVer;}
	public void setRetryTimes(int retryTimes){mRetryTimes=retryTimes;}
	public int getRetryTimes(){return mRetryTimes;}
}
