/*
 * Performs an HTTP GET on the given URL and returns the response body as one string, or an empty
 * string when the status is not 200 or any step throws. The request goes through PluginUtils'
 * proxy when both its proxy IP and port are set, otherwise directly, and gzip-encoded bodies are
 * unzipped before reading.
 */
package com.minovan.util.statistics;

import android.util.Log;

import com.minovan.util.PluginUtils;
import com.selnevel.utils.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class StatisticsNetUtils {
	public static String CommitStatisticsData(String getUrl)
	{
		String response = "";
		HttpURLConnection httpConn = null;
		try
		{
			URL url = new URL(getUrl);
			if(PluginUtils.s_httpUrlConnectProxyIP != null && PluginUtils.s_httpUrlConnectProxyPort != null){
				// A non-numeric port makes parseInt throw, which lands in the catch and yields an
				// empty response.
				httpConn= PluginUtils.getProxyHttpUrlConnection(url,PluginUtils.s_httpUrlConnectProxyIP,Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));
			}else{
				httpConn = (HttpURLConnection) url.openConnection();
			}
			httpConn.setRequestMethod("GET");
			// 配置编码方式
			httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			// Only the connect phase is bounded to 10 seconds; no read timeout is set here.
			httpConn.setConnectTimeout(10 * 1000);
			
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;
				
				String contentEncoding = httpConn.getContentEncoding();
				boolean isGZIP = null != contentEncoding && contentEncoding.toLowerCase().contains("gzip");
				
				InputStream responseStream = httpConn.getInputStream();
				
				if (isGZIP) {

					if(Common.DEBUG){
						Log.e("", "gzip length = " + responseStream.toString().length());
					}

					inputStream = new BufferedInputStream(new GZIPInputStream(responseStream));
					
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				} else {
					bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
				}
				
				String s = null;
				// Lines are appended without separators, so a body of "a\nb" comes back as "ab".
				while((s = bufferedReader.readLine()) != null)
				{
					response += s;
				}

				if(Common.DEBUG){
					Log.e("", "uncompress gzip length = " + response.length());
				}	

				bufferedReader.close();
				responseStream.close();
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (httpConn != null)
			{
				httpConn.disconnect();
			}
			// Returning from finally discards any exception, so callers see only the text read
			// before a failure.
			return response;
		}
	}
}
