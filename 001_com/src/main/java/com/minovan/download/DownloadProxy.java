/*
 * Keeps one named plugin's files up to date on the device. The constructor reads the local version
 * record and parses the server file list from the JS config, with each file's URL, MD5 and size.
 * prepare() runs checkUpdate() and then either posts success or reports start or lack of space;
 * the caller must then call prepareDownload(). downloadPlugin() holds mLock while it downloads
 * each needed file into a .tmp file, resuming partial ones with a Range request. It then renames
 * each file, checks its MD5, unzips it flat into the plugin directory and saves the server list as
 * the new local record. Progress comes from the shared mProgress/mTotalSize pair, and
 * CancelDownload() sets a volatile flag that the copy loops poll.
 */
package com.minovan.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;

import com.minovan.plugin.INetStateListener;
import com.minovan.plugin.LayaPluginManager;
import com.minovan.plugin.PluginProxy;
import com.minovan.util.PMNetworkReceiver;
import com.minovan.util.PluginUtils;
import com.minovan.util.statistics.StatisticalEventMgr;
import com.selnevel.utils.Common;
import com.selnevel.utils.FileUtils;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.LogUtil;
import com.selnevel.utils.MD5Util;
import com.selnevel.utils.ThreadPoolTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadProxy {
	private String					TAG								= "DownloadProxy";
	private Context					m_context						= null;					// context
	/**
	 * Local record loaded by getVersionInfo(); its keys are the first field of each server entry,
	 * and checkUpdate() also uses them as file names under getPluginPath().
	 */
	Map<String, JsConfig.FileMD5>	m_plugin_versions				= new HashMap<String, JsConfig.FileMD5>();	// 本地插件版本号
																												// key
																												// =
																												// 文件名称
	Map<String, JsConfig.FileMD5>	m_plugin_md5					= new HashMap<String, JsConfig.FileMD5>();	// 服务器端最新版本号
																												// key
																												// =
																												// 文件名称
	Map<String, JsConfig.FileMD5>	m_needDownLoad					= new HashMap<String, JsConfig.FileMD5>();	// 需要下载的MD5，用来提供下载信息
	private String					latestVersion;																// //
																												// 最新版本号
	private String					packUrl;																	// packet包的下载链接
	private String					pluginName;
	private String					localVersion					= "";				// 本地版本号
	/**
	 * Sum of FileSize over every parsed server entry, not just the ones needing download; it is
	 * the denominator for progress and the figure compared with free disk space.
	 */
	long							mTotalSize						= 0;
	/**
	 * Bytes counted in the current run, including files already complete and bytes already in a
	 * .tmp file; it is reset by getPluginVersion(), downloadPlugin() and the Wi-Fi listener.
	 */
	long							mProgress						= 0;

	/**
	 * Volatile because CancelDownload() sets it from another thread while the copy loops poll it;
	 * downloadPlugin() clears it at the start of each run.
	 */
	volatile boolean				mBreakPointResumeCancel			= false;
	/**
	 * While false, MD5RefreshThread hashes the files on disk instead of copying the MD5 from the
	 * config.
	 */
	private boolean					m_isDebug						= false;
	private ProgressReportingOutputStream	mOutputStream;
	/**
	 * Answered once from the download thread after a copy loop stops for a cancel, then cleared.
	 */
	private ValueCallback<Boolean>	mCancelCallback					= null;
	/**
	 * Bound to the main looper, so postResult() delivers results on the UI thread whatever thread
	 * runs the download.
	 */
	private Handler					mMainHandler					= new Handler(Looper.getMainLooper());
	/**
	 * When true, a download that comes back larger than expected is not restarted, and network
	 * errors do not register the Wi-Fi listener.
	 */
	public boolean                  bIsBackDownload                 = false;
	
	private int 		pluginSize;
	DownloadNetStateLis		mDownloadLis							= new DownloadNetStateLis();

	/**
	 * The local record is loaded before the server list is parsed; both maps must be filled before
	 * checkUpdate() or downloadPlugin() can do anything useful.
	 */
	public DownloadProxy(Context context, String name) {
		super();
		m_context = context;
		pluginName = name;
		getVersionInfo();
		getPluginVersion();
	}

	public String GetPluginName() {
		return pluginName;
	}

	/**
	 * 设置下载对象
	 */
	private void getPluginVersion() {
		// The zip URL string holds entries split by ';', each of the form "key,url,md5". Any
		// exception, such as a bad URL or a non-numeric size, ends parsing and leaves only the
		// entries read so far.
		try {
			mProgress = 0;
			mTotalSize = 0;
			JsConfig.PluginConfigInfo pluginConfig = JsConfig.getInstance().getPluginJsInfo(pluginName);

			packUrl = pluginConfig.getZipUrl();
			String[] file_grp = packUrl.split(";");
			for (int i = 0; i < file_grp.length; i++) {
				String tmp = file_grp[i];
				String[] md5_dic = tmp.split(",");// 以逗号分隔

				// Entries without exactly three fields are skipped, so they never count toward
				// mTotalSize.
				if (md5_dic.length != 3) {
					if (Common.DEBUG) LogUtil.e("", "getPluginVersion 参数不足！ len = " + md5_dic.length);
				} else {
					JsConfig.FileMD5 fm = new JsConfig.FileMD5();
					fm.FileUrl = md5_dic[1];// 文件地址
					fm.MD5 = md5_dic[2];

					int endIndex = fm.FileUrl.indexOf("?");
					if(endIndex == -1)
					{
						endIndex = fm.FileUrl.length();
					}
					fm.FileName = fm.FileUrl.substring(fm.FileUrl.lastIndexOf("/")+1, endIndex);
					long startTime = System.currentTimeMillis();

					// 文件大小取自地址中的 size= 参数
					String strSize = new URL(fm.FileUrl).getQuery();
					// For the query "v=1&size=2048": start = 4, there is no '&' after it so end =
					// 13, and substring(9, 13) gives "2048".
					if(strSize!= null  && !strSize.equals(""))
					{
						int start = strSize.indexOf("size=");
						int end = strSize.indexOf("&", start);
						if(end == -1)
						{
							end = strSize.length();
						}
						strSize = strSize.substring(start+5, end);
					}
					fm.FileSize = Integer.parseInt(strSize);

					if(Common.DEBUG) Log.e("ddd", ">>>>>>>>>>>>>>>>>>getGetRemoteFileSize" + (System.currentTimeMillis() - startTime));
					// Every parsed entry is added here, whether or not it later needs downloading.
					mTotalSize += fm.FileSize;
					m_plugin_md5.put(md5_dic[0], fm);

				}
			} // for
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * 创建插件目录。
	 */
	private File createDir() {
		// Used only by prepare(), to get a path on the storage volume whose free space is checked.
		File dir = FileUtils.getFilesDir(m_context);
		dir = FileUtils.createDir(dir, "plugins");
		return dir;
	}

	
	/**
	 * 检查更新
	 * 
	 */
	public boolean checkUpdate() {
		// Rebuilds m_needDownLoad and returns true when it is non-empty. Example: local {a},
		// server {a, b}, file a present with an equal MD5: a is skipped, b is added as new, and
		// the method returns true.
		boolean result = false;

		if (null != m_needDownLoad) {
			m_needDownLoad.clear();
		}

		// Reloads the local record, so a record saved by a finished download is seen on the next
		// check.
		getVersionInfo();
		// With no local record at all, every server entry is queued.
		if (m_plugin_versions.isEmpty()) {
			// 本上本地未下载过任何插件
			m_needDownLoad.putAll(m_plugin_md5);
			result = true;
		} else {
			for (Map.Entry<String, JsConfig.FileMD5> entryFM : m_plugin_versions.entrySet()) {
				JsConfig.FileMD5 curFM = m_plugin_md5.get(entryFM.getKey());
				if (null == curFM) {
					// A local key the server no longer lists is logged and ignored; it is neither
					// downloaded nor removed.
					if (Common.DEBUG) LogUtil.e("", "checkUpdate err name = " + entryFM.getKey());
					continue;
				}
				// 判断是否存在，检测MD5
				String filepath = getPluginPath() + entryFM.getKey();
				File file = new File(filepath);
				// The MD5 compared here is the one stored in the local record, not a hash of the
				// file's contents.
				if (file.exists() && curFM.MD5.equalsIgnoreCase(entryFM.getValue().MD5)) {
					// 已经存在并且 MD5 值相同不需要更新
					continue;
				} else {
					if (null == m_needDownLoad) {
						m_needDownLoad = new HashMap<String, JsConfig.FileMD5>();
					}
					
					m_needDownLoad.put(entryFM.getKey(), curFM);
				}
			}
			// 服务器新增的文件也要下载
			for (Map.Entry<String, JsConfig.FileMD5> entryFM : m_plugin_md5.entrySet()) {
				if (!m_plugin_versions.containsKey(entryFM.getKey())) {
					m_needDownLoad.put(entryFM.getKey(), entryFM.getValue());
				}
			}

			if (null == m_needDownLoad || m_needDownLoad.isEmpty()) {
				result = false;

				// 不需要下载任何东西
			} else {
				result = true;
			}
		}

		return result;
	}

	public String getPluginPath() {
		return FileUtils.getPluginDir(m_context, pluginName);
	}

	/**
	 * 获得插件所要占用内存。
	 */
	public long getPluginSize() {
		return mTotalSize;
	}
	
	/**
	 * 加载插件
	 */
	public long downloadPlugin(final IDownloadSessionListener iDownLoadLis) {
		// Runs synchronously on the calling thread and returns the byte count of the last file
		// copied. Restarts call itself recursively, which the reentrant lock allows because each
		// level unlocks in its own finally.
		long count = 0;
		File tmpFile = null;
		File realFile = null;
		// Serialises runs; a second caller, such as a thread started by the Wi-Fi listener, waits
		// here until the current run ends.
		mLock.lock();
		try {
				mBreakPointResumeCancel = false;
				int length = -1;
				boolean isAllDownload = true;
				mProgress = 0 ;
				
					for (Map.Entry<String, JsConfig.FileMD5> entryFM : m_needDownLoad.entrySet()) {
						String pathName = getPluginPath() + entryFM.getValue().FileName.trim();
						tmpFile = new File(pathName + ".tmp");
						realFile = new File(pathName);

						String folder = getPluginPath();
						File fileFolder = new File(folder);
						if (!fileFolder.exists()) {
							fileFolder.mkdirs();
						}

						String fileUrl = entryFM.getValue().FileUrl;
						URL url = new URL(fileUrl);
						URLConnection connection = url.openConnection();
						length = entryFM.getValue().FileSize;

						//判断文件是否下载完成
						if (realFile.exists() && realFile.length() == length) {
							//文件已经存在
							mProgress += length;
							continue;
						}

						long nFileLength = tmpFile.length();
						// Resume case. Example: length 1000, .tmp 400 bytes: the Range header asks
						// for "bytes=400-", and copyFromBreakPoint() starts its count at 400,
						// returning 1000 if the server sends the remaining 600.
						if (tmpFile.exists() && length > nFileLength) {
							//断点续传
							if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Downdoad from breakpoint : size is = " + nFileLength
									+ ", total is " + length + " this = " + this + " bIsBackDownload = " + bIsBackDownload);
							this.publishProgress(nFileLength, iDownLoadLis); // 先上报一次已下载的进度
							mProgress += (int) nFileLength;

							URLConnection connection_local = url.openConnection();
							connection_local.setRequestProperty("RANGE", "bytes=" + nFileLength + "-");
							count = copyFromBreakPoint(connection_local.getInputStream(), tmpFile, iDownLoadLis);
							if (count != length && length != -1) {
								if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Download incomplete bytesCopied=" + tmpFile.length() +
										", length" + length + " this = " + this + " bIsBackDownload = " + bIsBackDownload);
								//下载不完整
								isAllDownload = false;
								//下载的文件比原文件大，重新下载
								if (count > length && !bIsBackDownload) {
									tmpFile.delete();
									realFile.delete();
									return downloadPlugin(iDownLoadLis);
								}
							}
							
							if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Download copyFromBreakPoint OK bytesCopied=" + tmpFile.length()
									+ ", length" + length + " this = " + this + " bIsBackDownload = " + bIsBackDownload);
							// When cancelled with no callback stored, execution falls through to
							// the completeness check instead of returning here.
							if (isCancelled()) {
								if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm stop downloading ..downloadPlugin breakpoint... bIsbackGround = " + bIsBackDownload + " this = " + this);
								if (null != mCancelCallback) {
									if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm valueCallback callback 2 = " + bIsBackDownload + " this = " + this);
									mCancelCallback.onReceiveValue(true);
									mCancelCallback = null;
									return count;
								}
							} else if (!isAllDownload) {
								//如果下载不完整，删除文件，重新下载
								tmpFile.delete();
								realFile.delete();
								LogUtil.e(TAG, "downloadPlugin 重新下载 bytesCopied = " + count + " length = " + length);
								return downloadPlugin(iDownLoadLis);
							}
						} else if (!tmpFile.exists()) {
							//全新下载
							if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Downdoad file = " + nFileLength + ", total is " + length +
									" this = " + this + " bIsBackDownload = " + bIsBackDownload);
							mOutputStream = new ProgressReportingOutputStream(tmpFile);
							this.publishProgress(0, iDownLoadLis); 
							// copy() closes the buffered wrapper and, through it, mOutputStream,
							// so the later close() has nothing left to release.
							count = copy(connection.getInputStream(), mOutputStream, iDownLoadLis);
							if (count != length && length != -1) {
								if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Download incomplete bytesCopied=" + count +
										", length" + length + " this = " + this + " bIsBackDownload = " + bIsBackDownload);
								//下载不完整
								isAllDownload = false;
							}
							
							if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm Download file OK bytesCopied=" + tmpFile.length() +
									", length" + length + " this = " + this + " bIsBackDownload = " + bIsBackDownload);
						
							// 文件下载结束关闭文件
							mOutputStream.close();
							//成功下载进行判断
							if (isCancelled()) {
								if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm stop downloading ..downloadPlugin copy ... bIsbackGround = " + bIsBackDownload + " this = " + this);
								if (null != mCancelCallback) {
									if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm valueCallback callback 3 = " + bIsBackDownload + " this = " + this);
									mCancelCallback.onReceiveValue(true);
									mCancelCallback = null;
									return count;
								}
							} else if (!isAllDownload) {
								//如果下载不完整，删除文件，重新下载
								tmpFile.delete();
								realFile.delete();
								LogUtil.e(TAG, "downloadPlugin 重新下载 bytesCopied = " + count + " length = " + length);
								return downloadPlugin(iDownLoadLis);
							}
						}
						// Reached when a cancelled copy left a short file and no callback was
						// stored; the .tmp is kept, so the next run resumes from it.
						if(!isAllDownload) 
						{
							return count;
						}
						
						// 下载完成之后再改名
						File newFile = new File(pathName);
						// The final name appears only after the copy, so a file without the .tmp
						// suffix is taken as complete once its size matches.
						tmpFile.renameTo(newFile);
					}

					StatisticalEventMgr.getInstance().SetArgument("Downloaded", System.currentTimeMillis(),
							PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);

					// 直到所有文件都下载成功了,再执行解压
					for (Map.Entry<String, JsConfig.FileMD5> entryFM : m_needDownLoad.entrySet()) {
						String pathName = getPluginPath() + entryFM.getValue().FileName.trim();
						tmpFile = new File(pathName);

						// 下载完成后并解压
						if (!tmpFile.exists()) {
							continue;
						}
						// 校验MD5，损坏的压缩包不解压
						if (!entryFM.getValue().MD5.equalsIgnoreCase(MD5Util.getFileMD5(tmpFile))) {
							throw new IOException("MD5 mismatch " + pathName);
						}
						ZipFile zf = new ZipFile(pathName);
						for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
							ZipEntry entry = ((ZipEntry) entries.nextElement());
							if (entry.isDirectory()) {
								continue;
							}

							InputStream in = zf.getInputStream(entry);
							String strEntry = entry.getName();
							// Entry paths are flattened to their last segment, so same-named
							// entries in different folders overwrite each other in the plugin
							// directory.
							strEntry = strEntry.substring(strEntry.lastIndexOf("/") + 1);
							File desFile = new File(getPluginPath() + strEntry);
							java.io.OutputStream out = new FileOutputStream(desFile);
							byte[] buffer = new byte[1024 * 1024];
							int realLength = in.read(buffer);
							while (realLength != -1) {
								out.write(buffer, 0, realLength);
								realLength = in.read(buffer);
							}
							out.close();
							in.close();
						}
						zf.close();
						// 解压完成删除压缩包
						tmpFile.delete();
					} // for
					StatisticalEventMgr.getInstance().SetArgument("Unzip", System.currentTimeMillis(),
							PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);

				//保存服务器版本号
				this.flushVersionInfo();

				// 通知下载结果
				postResult(iDownLoadLis, 0);
			} catch (IOException ex) {
				ex.printStackTrace();
				//下载出错，删除文件
				tmpFile.delete();
				realFile.delete();
				if(!handleNetworkException(ex, iDownLoadLis))
				{
					// 不是网络错误，重新下载也一样出错，通知下载失败
					postResult(iDownLoadLis, -1);
				}
			} finally {
				mLock.unlock();
			}

		return count;
	}
	
	
	
	/*判断断网后是否重新下载
	 * 
	 */
private boolean handleNetworkException(Exception e, final IDownloadSessionListener iDownLoadLis)
{
	// Returns true for socket, socket-timeout and connect-timeout errors, even on a background
	// run, where no listener is added and no failure is posted.
	if (e instanceof SocketException || e instanceof SocketTimeoutException
			|| e instanceof ConnectTimeoutException) {
		//网络异常,把网络监听加上
		if(!bIsBackDownload)
		{
			mDownloadLis.SetDownloadListener(iDownLoadLis);
			LayaPluginManager.getInstance().addNetStateListener(mDownloadLis);
		}
		return true;
	}
		
	return false;
}

	
	/**
	 * Reports length as a fraction of mTotalSize, clamped to 1, e.g. 512 of 2048 gives 0.25; a
	 * zero total reports 0. It calls the listener directly on the download thread.
	 */
	private void publishProgress(long length, final IDownloadSessionListener iDownLoadLis) {
		float percent = 0;
		if(0 != mTotalSize)
		{
			percent = (float)(length * 1.0 / mTotalSize);
		}
		
		if (percent > 1) 
		{
			percent = 1;
		}
		
		if(null != iDownLoadLis)
			iDownLoadLis.onDownloadProgress(pluginName, percent);
	}

	// 在主线程通知下载结果，0 成功
	private void postResult(final IDownloadSessionListener iDownLoadLis, final int status) {
		// Posted rather than called, so the listener always sees the result on the main thread; 0
		// means success and -1 means failure.
		mMainHandler.post(new Runnable() {
			public void run() {
				if (null != iDownLoadLis)
					iDownLoadLis.onDownloadResult(pluginName, status);
			}
		});
	}

	/**
	 * 传输文件进度监听外部输出流
	 */
	private final class ProgressReportingOutputStream extends FileOutputStream {
		/**
		 * Plain file output; write() only passes through to FileOutputStream.
		 */
		public ProgressReportingOutputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			super.write(buffer, byteOffset, byteCount);
		}
	}

	/**
	 * Copies in 1 KiB chunks and returns the bytes copied in this call; a cancel breaks out early,
	 * so the short count tells downloadPlugin() the file is incomplete. Exceptions propagate after
	 * both streams are closed.
	 */
	private synchronized int copy(InputStream input, OutputStream output, final IDownloadSessionListener iDownLoadLis) throws IOException {
		byte[] buffer = new byte[1024];
		BufferedInputStream in = new BufferedInputStream(input, 1024);
		BufferedOutputStream out = new BufferedOutputStream(output, 1024);
		int count = 0, n = 0;
		// 出错时交给 downloadPlugin 处理（网络监听或失败通知），不当作下载不完整重新下载
		try {
			while ((n = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				mProgress += n;
				if (isCancelled()) {
					if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm stop downloading ...copy.. bIsbackGround = " + bIsBackDownload + " this = " + this);
					break;
				}
				
				// Progress is published after the cancel check, so the chunk read just before a
				// cancel is counted in mProgress but not reported.
				publishProgress((int) mProgress, iDownLoadLis);
			}
			out.flush();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return count;
	}
	
	/**
	 * 断点复制文本
	 * 
	 * @param input
	 * @param file
	 * @param iDownLoadLis
	 */
	private synchronized long copyFromBreakPoint(InputStream input, File file, final IDownloadSessionListener iDownLoadLis) throws IOException {
		// Appends to the end of the existing file and counts from its current length, so the
		// result is the file's total size, not the bytes received.
		byte[] buffer = new byte[1024];

		long n = 0 ;
		long count = 0;
		RandomAccessFile fos = null;
		try {
			fos = new RandomAccessFile(file, "rw");
			count = file.length();
			fos.seek(file.length() );

			// The loop also stops on a read of 0 bytes, not only at end of stream.
			while ((n = input.read(buffer)) > 0) {
				fos.write(buffer, 0, (int) n);
				count += (int) n;
				mProgress += (int) n;
				if (isCancelled()) {
					if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm stop downloading ...copyFromBreakPoint.. bIsbackGround = " + bIsBackDownload + " this = " + this);
					break;
				}
				
				publishProgress((int) mProgress, iDownLoadLis);
			}

			input.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			input.close();
			if (fos != null) {
				fos.close();
			}
			// 交给 downloadPlugin 处理（网络监听或失败通知），不当作下载不完整重新下载
			throw e;
		}

		return count;
	}
	
	private Lock mLock = new ReentrantLock();
	

	/**
	 * Sets the flag and stores the callback for downloadPlugin() to answer. If a cancel was
	 * already pending, the new callback is answered at once and is also stored.
	 */
	public void CancelDownload(boolean isGameView, ValueCallback<Boolean> valueCallback) {
		if(Common.DEBUG) LogUtil.e(TAG, "mmmmmm CancelDownload bIsbackGround = " + bIsBackDownload + " this = " + this);
		if(mBreakPointResumeCancel && null != valueCallback)
		{
			valueCallback.onReceiveValue(true);
		}
		
		mBreakPointResumeCancel = true;
		mCancelCallback = valueCallback;
	}
	
	
	private boolean isCancelled() {
		// the manual cancel is triggered
		return mBreakPointResumeCancel;
	}

	/**
	 * 检查是否需要下载插件，并检查磁盘空间。
	 * 
	 * @param iDownLoadLis
	 *            :下载回调接口。
	 */
	public synchronized void prepare(final IDownloadSessionListener iDownLoadLis) {
		// Synchronized on this. When nothing needs downloading, it posts 0 to the main thread;
		// otherwise it compares free space with mTotalSize and calls onDownloadStart or
		// onNoEnoughSpace directly on the caller's thread. It never starts the download itself.
		boolean checkNeedLoad =  checkUpdate();

		if (!checkNeedLoad) {
			// 不需要下载
			postResult(iDownLoadLis, 0);
			StatisticalEventMgr.getInstance().SetArgument("UseOld", System.currentTimeMillis(),
					PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);

		} else {
			// 检查磁盘空间
			boolean spaceEnough = false;
			String sdPath = createDir().getAbsolutePath();
			spaceEnough = FileUtils.getSdcardFreeSpace(sdPath) > mTotalSize;
			if (spaceEnough) {
				StatisticalEventMgr.getInstance().SetArgument("StartDownload", System.currentTimeMillis(),
						PluginProxy.s_sGameId, StatisticalEventMgr.ActExtType.EXT_OPEN_GAME);
				iDownLoadLis.onDownloadStart(pluginName);
			} else {
				if(Common.DEBUG) LogUtil.e("DownloadProxy", "磁盘空间不足！");
				iDownLoadLis.onNoEnoughSpace();

			}

		}
	}
	
	/**
	 * 补全文件
	 */
	public void prepareDownload(final IDownloadSessionListener iDownLoadLis) {
		// Blocks the calling thread for the whole download and unzip.
		downloadPlugin(iDownLoadLis);
	}

	/**
	 * 获得当前配置文件保存的版本号
	 */
	private void getVersionInfo() {
		// PluginUtils fills m_plugin_versions from the saved record for this plugin.
		PluginUtils.getVersionInfo(m_context, pluginName, m_plugin_versions);
	}

	/**
	 * 保存当前版本号，用于更新之后刷新
	 */
	private void flushVersionInfo() {
		// Saves m_plugin_md5, the server list, as this plugin's record.
		PluginUtils.flushVersionInfo(m_context, pluginName, m_plugin_md5);
	}
	
	public void setPluginVersion() {
	}
	
	private void refreshMD5Background() {
	}
	
	/**
	 * 在线程中，更新MD5
	 */
	private class MD5RefreshThread extends ThreadPoolTask {
		/**
		 * Writes a one-line record "pluginName:key,fileName,md5;key,fileName,md5;...\n" to
		 * version.txt in the plugin directory, replacing any existing content.
		 */
		public void run() {
			File versionFile = new File(getPluginPath() + "version.txt");
			StringBuilder verInfo = new StringBuilder();
			verInfo.append(pluginName);// 第一行为插件包名
			verInfo.append(":");// 分割符
			for (Map.Entry<String, JsConfig.FileMD5> entryFM : m_plugin_md5.entrySet()) {
				JsConfig.FileMD5 fm = entryFM.getValue();
				String fileName = entryFM.getKey();
				verInfo.append(fileName);// key
				verInfo.append(",");
				verInfo.append(fm.FileName);
				verInfo.append(",");
				
				String fileMd5 = fm.MD5;
				if(!m_isDebug){
					String filePath = getPluginPath() + fileName;
					fileMd5 = MD5Util.getFileMD5(new File(filePath));
				}
				
				
				verInfo.append(fileMd5);
				verInfo.append(";");
			}
			verInfo.append("\n");
			try {
				FileOutputStream fos = new FileOutputStream(versionFile);
				// getBytes() uses the platform default charset.
				byte[] bytes = verInfo.toString().getBytes();
				fos.write(bytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}// run
	}// MD5RefreshThread
		
	/**
	 * Registered only by handleNetworkException() on a foreground run. Each Wi-Fi notification
	 * starts a new thread running downloadPlugin(); mLock makes these runs wait for one another.
	 */
	private class DownloadNetStateLis implements INetStateListener
	{
		IDownloadSessionListener	mDownLoadLis;
		
		public void SetDownloadListener(IDownloadSessionListener iDownLoadLis)
		{
			mDownLoadLis = iDownLoadLis;
		}
		
		@Override
		public void onNetStateChange(int state)
		{
			// Other network states are ignored, so a download is not retried on mobile data.
			if(state == PMNetworkReceiver.NET_WIFI)
			{
				Thread th = new Thread(){
					public void run(){
						mProgress = 0;
						downloadPlugin(mDownLoadLis);
					}
				};
				
				th.start();
			}
		}

	}
}
