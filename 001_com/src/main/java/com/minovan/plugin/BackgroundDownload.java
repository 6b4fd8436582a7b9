/*
 * Keeps one shared instance that queues plugin modules by name and downloads them in the
 * background one proxy at a time, acting as the listener for every proxy it creates. Callers push
 * module names, then call BackDownload to pick an unfinished entry and prepare it. The proxy
 * reports back through onDownloadStart, which calls prepareDownload on the proxy with the matching
 * name, and through onDownloadResult, which marks the entry done and prepares the next unfinished
 * one on a new thread. The entry map, the done flags and the current proxy are shared by all these
 * paths. destroy clears them and drops the instance, so the next getInstance builds a fresh one.
 */
package com.minovan.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.ValueCallback;

import com.minovan.download.DownloadProxy;
import com.minovan.download.IDownloadSessionListener;
import com.selnevel.utils.Common;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Downloads queued plugin modules in the background one at a time; m_curBackgroundDownload is the
 * proxy now in progress, or null when none is.
 */
public class BackgroundDownload implements IDownloadSessionListener {
    /**
     * Created on the first getInstance call, and again after destroy has set it back to null.
     */
    private static BackgroundDownload _instance = null;

    /**
     * Each proxy is built with whatever context is stored when its module is pushed, so setContext
     * should come before PushDownloadList.
     */
    private Context mContext = null;

    /**
     * Pairs a proxy with a flag that onDownloadResult sets once a result for that plugin arrives.
     */
    private class BackDownloadST {
        public boolean bDownloadOK = false;
        DownloadProxy pDownloadProxy = null;
    }

    /**
     * Keyed by module name, so a module is queued at most once.
     */
    private Map<String, BackDownloadST> mBackgroundDownloadList = new HashMap<String, BackDownloadST>();
    /**
     * Filled only by AddPluginName and emptied only by destroy.
     */
    private Vector<String> mAllPlugin = new Vector<String>();
    /**
     * Volatile so that the thread started in onDownloadResult reads the latest value, including a
     * null written by destroy.
     */
    private volatile DownloadProxy m_curBackgroundDownload = null;
    /**
     * Once true, BackDownload resumes the current proxy instead of scanning again, unless the
     * current proxy is null.
     */
    private boolean mIsStartDownload = false;
    public static BackgroundDownload getInstance() {
        if (_instance == null) {
            _instance = new BackgroundDownload();
        }
        return _instance;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * The first call, and a call after the queue finished, picks the first unfinished entry in
     * HashMap iteration order, which is unspecified. Other calls only resume the current proxy. An
     * empty list does nothing.
     */
    public void BackDownload() {
        if (!mBackgroundDownloadList.isEmpty()) {
            if (!mIsStartDownload || m_curBackgroundDownload == null) {
                mIsStartDownload = true;
                // Example: with a done and b not done, the scan skips a and stops at b; if every
                // entry is done, the current proxy stays null and nothing is prepared.
                Iterator iter = mBackgroundDownloadList.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    BackDownloadST value = (BackDownloadST) entry.getValue();
                    if (!value.bDownloadOK) {
                        m_curBackgroundDownload = value.pDownloadProxy;
                        break;
                    }
                }

                if (m_curBackgroundDownload != null) {
                    m_curBackgroundDownload.prepare(this);
                }
            } else
                ResumeBackgroundDownload();
        }
    }

    public void PushDownloadList(String moduleName) {
        // Modules for which JsConfig has no plugin JS info are skipped. Pushing only queues the
        // module and starts nothing.
        if (!mBackgroundDownloadList.containsKey(moduleName) && JsConfig.getInstance().getPluginJsInfo(moduleName) != null) {
                BackDownloadST tmp = new BackDownloadST();
                tmp.pDownloadProxy = new DownloadProxy(mContext, moduleName);
                // Marks the proxy as a background download, not one the user started.
                tmp.pDownloadProxy.bIsBackDownload = true;
                mBackgroundDownloadList.put(moduleName, tmp);
            }
    }

    public void AddPluginName(String pluginName) {
        mAllPlugin.add(pluginName);
    }

    public void RefreshFileMD5(Handler handler) {
        // Posts a message with what set to 1 to the caller's handler. The handler decides what
        // that means.
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    public void CancelBackgroundDownload(ValueCallback<Boolean> valueCallback) {
        if (m_curBackgroundDownload != null) {
            if (Common.DEBUG) {
                LogUtil.d("", "mmmmmm BackgroundDownload CancelDownload " + " proxy = " + m_curBackgroundDownload);
            }
            // The proxy is then responsible for answering the callback.
            m_curBackgroundDownload.CancelDownload(false, valueCallback);
        }
        else {
            if (valueCallback != null) {
                // With nothing in progress, the cancel counts as done and the callback gets true
                // at once.
                valueCallback.onReceiveValue(true);
            }
        }
    }

    public void ResumeBackgroundDownload() {
        if (m_curBackgroundDownload != null) {
            // Prepares the same proxy again with this object as listener. With no current proxy it
            // does nothing.
            m_curBackgroundDownload.prepare(this);
        }
    }

    @Override
    public void onDownloadStart(final String pluginName) {
        if (!mBackgroundDownloadList.isEmpty()) {
            // The proxy is found by the reported name, not taken from m_curBackgroundDownload.
            Iterator iter = mBackgroundDownloadList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                DownloadProxy value = ((BackDownloadST) entry.getValue()).pDownloadProxy;
                String tmpName = value.GetPluginName();
                if (pluginName.equals(tmpName)) {
                    if (Common.DEBUG) {
                        LogUtil.d("", "mmmmmm BackgroundDownload onDownloadStart " + " proxy = " + value);
                    }
                    value.prepareDownload(this);
                    break;
                }
            }
        } else
            m_curBackgroundDownload = null;
    }

    @Override
    public void onDownloadProgress(String pluginName, float percent) {
    }

    @Override
    public void onDownloadProgress(String productName, long curSize, long totalSize) {

    }

    @Override
    public void onDownloadResult(final String pluginName, int status) {
        // The status argument is not read, so any result for the current plugin marks it finished.
        if (m_curBackgroundDownload != null) {
            if (Common.DEBUG) {
                LogUtil.d("", "mmmmmm BackgroundDownload onDownloadSuccessed " + " proxy = " + m_curBackgroundDownload);
            }

            // Results for any other plugin name are ignored.
            if (pluginName.equals(m_curBackgroundDownload.GetPluginName())) {
                // The current proxy always came from this map, so the entry exists unless destroy
                // has cleared both.
                mBackgroundDownloadList.get(pluginName).bDownloadOK = true;

                // Cleared before the scan, so it stays null when every entry is done; a later
                // BackDownload then scans again and finds nothing to prepare.
                m_curBackgroundDownload = null;

                // pick the next plugin that has not finished downloading
                if (!mBackgroundDownloadList.isEmpty()) {
                    Iterator iter = mBackgroundDownloadList.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        BackDownloadST value = (BackDownloadST) entry.getValue();
                        if (!value.bDownloadOK) {
                            m_curBackgroundDownload = value.pDownloadProxy;
                            break;
                        }
                    }

                    if (m_curBackgroundDownload != null) {
                        // The next proxy is prepared on a new thread instead of inside this
                        // callback. The thread reads the field when it runs, not when it is
                        // created, and prepares nothing when destroy has cleared it.
                        new Thread() {
                            public void run() {
                                DownloadProxy next = m_curBackgroundDownload;
                                if (next != null)
                                    next.prepare(BackgroundDownload.this);
                            }
                        }.start();
                    }
                }
            }
        }
    }

    @Override
    public void onNoEnoughSpace() {

    }

    /**
     * Clears the current proxy first, so a pending prepare thread finds null and does nothing.
     */
    public void destroy() {
        m_curBackgroundDownload = null;
        mAllPlugin.clear();
        mBackgroundDownloadList.clear();
        _instance = null;
    }

    @Override
    public void onPause(String productName) {

    }
}
