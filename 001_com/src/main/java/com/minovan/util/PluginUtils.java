/*
 * Keeps a per-plugin file version record in the DBHelper store under pluginName +
 * "_pluginVersions", and builds HTTP connections that may go through a proxy. getVersionInfo reads
 * that record, falls back to checkAssetsPlugin when none is stored, saves the result, and parses
 * it into the caller's map. checkAssetsPlugin also copies the bundled assets into the plugin
 * directory. flushVersionInfo writes the map back in the same text form, so the map and the stored
 * record round-trip. Both proxy helpers fall back to a direct connection when the host is null or
 * empty.
 */
package com.minovan.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.selnevel.utils.DBHelper;
import com.selnevel.utils.FileUtils;
import com.selnevel.utils.JsConfig;
import com.selnevel.utils.StaticConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class PluginUtils {
    public static String s_httpUrlConnectProxyIP=null;
    public static String s_httpUrlConnectProxyPort=null;

    public static String s_httpClientProxyIP=null;
    public static String s_httpClientProxyPort=null;

    public static String getVersionInfo(Context ctx,String pluginName, Map<String, JsConfig.FileMD5> pluginVersions)
    {
        FileUtils.getPluginDir(ctx,pluginName);
        DBHelper _dbhelp = DBHelper.getInstance(ctx);
        String[] dbversions = _dbhelp.getData(pluginName + "_pluginVersions");
        // Only the first column of the stored row is used; a missing row gives the empty string,
        // which triggers the asset fallback.
        String versionInfo=(dbversions==null? "":dbversions[0]);
        if(versionInfo==null|| versionInfo.equals(""))
        {
            // This also copies the plugin's assets into its directory; a null result, from a
            // missing MD5 or a failed listing, leaves the map untouched.
            versionInfo=checkAssetsPlugin(ctx,pluginName);
            _dbhelp.addOrUpdateURLData(pluginName + "_pluginVersions", versionInfo);
        }

        // Record form is lines of plugin:key,file,md5; entries. Example: p:a.jar,"",m1;b.txt,"",;
        // gives key a.jar with FileName "" (two quote characters) and MD5 m1, while b.txt,"",
        // splits into only two parts because the trailing empty field is dropped, so it is
        // skipped.
        if(versionInfo!=null&&!versionInfo.equals("")){
            String[] versions = versionInfo.split("\n");
            for (int i = 0; i < versions.length; i++)
            {
                // A line with more than one colon, such as a colon inside a file name or MD5,
                // splits into more than two parts and is skipped whole.
                String[] pair = versions[i].split(":");
                if(pair.length==2){
                    String[] tmp = pair[1].split(";");
                    for (int j = 0; j < tmp.length; j++) {
                        pair=tmp[j].split(",");
                        if(pair.length==3){
                            JsConfig.FileMD5 fm = new JsConfig.FileMD5();
                            fm.FileName=pair[1];
                            fm.MD5=pair[2];
                            // An entry replaces any value already mapped to its key; keys in the
                            // caller's map but absent from the record are kept.
                            pluginVersions.put(pair[0], fm);
                        }
                    }
                }
            }
        }
        return versionInfo;
    }

    /**
     * Builds a record from the asset folder named after the plugin, giving every file the
     * configured jar or so MD5 and copying it into the plugin directory. Returns null when either
     * MD5 is missing or empty, or the asset folder cannot be listed.
     */
    public static String checkAssetsPlugin(Context ctx,String pluginName){
        String jarMd5 = StaticConfig.GetInstance().GetConfigData().NATIVEPLUGIN_JARMD5;
        String soMd5 = StaticConfig.GetInstance().GetConfigData().NATIVEPLUGIN_SOMD5;
        StringBuilder sb=new StringBuilder();
        sb.append(pluginName).append(":");
        if(jarMd5==null||soMd5==null||jarMd5.equals("")||soMd5.equals("")){
            return null;
        }
        try
        {
            AssetManager am = ctx.getAssets();
            String[] files = am.list(pluginName);

            for (String file : files)
            {
                // Each asset becomes name,"",md5; so the asset name is the key and the file name
                // field holds two quote characters.
                sb.append(file).append(",\"\",");
                // The jar test runs first, so a name containing both strings takes the jar MD5; a
                // name with neither gets an empty MD5 field and is dropped when the record is
                // parsed.
                if(file.contains("jar")){
                    sb.append(jarMd5);
                } else if(file.contains("so")){
                    sb.append(soMd5);
                }
                sb.append(";");
                // Every listed asset is copied, matched or not; a target that already exists is
                // left as is.
                copyFromAssets(ctx, pluginName + File.separatorChar + file, PluginUtils.getPluginPath(ctx, pluginName), file);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Nothing is stored for a listing that failed, so the next call tries again.
            return null;
        }
        return sb.toString();
    }

    public static void flushVersionInfo(Context ctx,String pluginName, Map<String, JsConfig.FileMD5> pluginVersions)
    {
        // Writes one line plugin:key,FileName,MD5;... ending in a newline, which replaces the
        // stored record. An empty map writes plugin: and a newline, which reads back as no
        // entries. Values containing a comma, semicolon, colon or newline do not survive the round
        // trip.
        StringBuilder verInfo = new StringBuilder();
        verInfo.append(pluginName);
        verInfo.append(":");
        Set entries = pluginVersions.entrySet();
        Iterator entriesIterator = entries.iterator();
        while(entriesIterator.hasNext()){
            // Raw iteration needs this unchecked cast; entries are written in the map's own
            // iteration order.
            Map.Entry<String, JsConfig.FileMD5> entryFM =  (Map.Entry<String, JsConfig.FileMD5>) entriesIterator.next();
            JsConfig.FileMD5 fm = entryFM.getValue();

            verInfo.append(entryFM.getKey());
            verInfo.append(",");
            verInfo.append(fm.FileName);
            verInfo.append(",");
            verInfo.append(fm.MD5);
            verInfo.append(";");
        }
        verInfo.append("\n");
        DBHelper _dbhelp = DBHelper.getInstance(ctx);
        _dbhelp.addOrUpdateURLData(pluginName + "_pluginVersions", verInfo.toString());
    }

    public static String getPluginPath(Context ctx,String pluginName)
    {
        return FileUtils.getPluginDir(ctx,pluginName);
    }
    /**
     * Copies one asset to savePath/saveName only when that file does not exist yet, so an existing
     * file is never overwritten. Errors are printed and swallowed, and the partial file deleted.
     */
    public static void copyFromAssets(Context context,String assetName, String savePath, String saveName) {
        String filename = savePath + "/" + saveName;
        File dir = new File(savePath);
        if (!dir.exists()) {
            // If the directory cannot be created, opening the output stream throws, and the catch
            // below handles it.
            dir.mkdirs();
        }

        try {
            if (!(new File(filename)).exists()) {
                InputStream is = context.getResources().getAssets().open(assetName);
                FileOutputStream fos = new FileOutputStream(filename);
                byte[] buffer = new byte[7168];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A copy cut short is removed, so a later call copies it again.
            new File(filename).delete();
        }
    }

    /**
     * Opens the connection but does not connect it; the port is used only with a non-empty host.
     * Any exception, such as a port outside 0-65535 or a non-HTTP URL failing the cast, is logged
     * and gives null.
     */
    public static HttpURLConnection getProxyHttpUrlConnection(URL url,String proxyIP,int proxyPort){
        try {
            HttpURLConnection urlConnection;
            if(proxyIP!=null&&!proxyIP.equals("")){
                InetSocketAddress addr = new InetSocketAddress(proxyIP, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
                Log.d("pluginManager", "conn = " + urlConnection.toString());
            }else{
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            return urlConnection;
        }catch (Exception e){
            Log.e("pluginManager","error = "+e);
            return null;
        }
    }
    /**
     * Builds a new client on each call; a non-empty host becomes the default proxy for every
     * request that client sends, otherwise it connects directly. Failures are logged and give
     * null.
     */
    public static HttpClient getProxyHttpClient(String proxyIP,int proxyPort){
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            if(proxyIP!=null&&!proxyIP.equals("")){
                HttpHost proxy = new HttpHost(proxyIP, proxyPort);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            Log.d("pluginManager", "httpClient = " + httpClient.toString());
            return httpClient;
        }catch (Exception e){
            Log.e("pluginManager","error = "+e);
            return null;
        }
    }
}
