/*
 * Runs HTTP GET, form POST, content-length probes and multipart file upload over
 * HttpURLConnection, and reports results to an Android Handler. GetJsonInThread and HttpPost call
 * start() on the shared threadManager and queue a task; the task's run() does the request on a
 * pool thread and sends a Message whose what is 1 on success and 0 on failure. Every request goes
 * through PluginUtils.getProxyHttpUrlConnection when both proxy fields there are non-null, and
 * opens a direct connection otherwise. Gzip responses are unwrapped by GZIPInputStream, chosen
 * from the server's Content-Encoding header. UploadFile does its work on the caller's thread.
 */
package com.selnevel.utils;

import android.os.Handler;
import android.os.Message;

import com.minovan.util.PluginUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {
	/**
	 * Pool shared by both asynchronous entry points; each entry point calls start() on it before
	 * addAsyncTask, so queueing always follows a start call.
	 */
	public static ThreadPoolManager threadManager = new ThreadPoolManager(0, 5);

	/********* GET ***********/
	// 以线程和handler的方式请求网络
	
	public static void GetJsonInThread(String getUrl, Handler _handler) {

		threadManager.start();
		GetJsonThreadTask task = new GetJsonThreadTask(getUrl, _handler);
		threadManager.addAsyncTask(task);

	}

	/**
	 * The URL is kept by the ThreadPoolTask base through super(url) and read back with getURL() in
	 * run().
	 */
	public static class GetJsonThreadTask extends ThreadPoolTask {
		private Handler mHandler = null;

		public GetJsonThreadTask(String url, Handler handler) {
			super(url);

			mHandler = handler;

		}

		@Override
		public void run() {
			String json = "";
			try {
				// GetJson catches its own exceptions and returns null, so a failed GET arrives here
				// as what=0.
				json = GetJson(getURL());
				if (mHandler != null) {
					Message _msg = mHandler.obtainMessage();
					_msg.obj = json;
					// On success obj carries the body text; on failure obj is null.
					_msg.what = json != null ? 1 : 0; // 0表示失败 1表示成功

					mHandler.sendMessage(_msg);
				}
			} catch (Exception e) {
				if (mHandler != null) {
					// Reached only if something outside GetJson throws, such as the Handler calls;
					// obj is then null.
					mHandler.sendEmptyMessage(0); // 0表示失败 1表示成功
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * 以字符串的方式返回网络请求的数据
	 */
	public static String GetJson(String getUrl, boolean useGzip) {

		StringBuilder sb = new StringBuilder();
		String response = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(getUrl);

			// The proxy is used only when both IP and port are set; a port that is not a number
			// makes parseInt throw, which the catch below turns into a null result.
			if (PluginUtils.s_httpUrlConnectProxyIP != null
					&& PluginUtils.s_httpUrlConnectProxyPort != null) {

				conn = PluginUtils.getProxyHttpUrlConnection(url,
						PluginUtils.s_httpUrlConnectProxyIP,
						Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));

			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");
			// This only asks for gzip; whether the body is decompressed is decided at 112 from the
			// header the server actually returns.
			if (useGzip) {
				conn.setRequestProperty("Accept-Encoding",
						"gzip, deflate");
			}
			conn.setConnectTimeout(10000);

			// Any status other than 200 skips reading, leaving response null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				boolean gzip = false;

				String encoding = conn.getContentEncoding();
				if (encoding != null
						&& encoding.toLowerCase().contains("gzip")) {
					gzip = true;
				}

				InputStream is = conn.getInputStream();
				InputStream responseStream = null;
				BufferedReader br;

				if (gzip) {
					if (Common.DEBUG) {
						LogUtil.i("", "gzip length = " + is.toString().length());
					}

					GZIPInputStream gzipInput = new GZIPInputStream(is);
					responseStream = new BufferedInputStream(gzipInput);
					// This reader uses the platform default charset, while the plain branch names
					// UTF-8 explicitly.
					br = new BufferedReader(new InputStreamReader(
							responseStream));
				} else {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				}

				// Reading fixed 1024-char chunks keeps line breaks in the body, unlike the
				// readLine loop in the POST task.
				char[] buf = new char[1024];
				int len;
				while ((len = br.read(buf)) != -1) {
					sb.append(new String(buf, 0, len));
				}

				response = sb.toString();

				if (Common.DEBUG) {
					LogUtil.i("", "uncompress gzip length = "
							+ response.length());
				}

				br.close();
				is.close();
				if (responseStream != null) {
					responseStream.close();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released even after an exception.
				conn.disconnect();
			}
		}

		// Stays null for a non-200 code and for any exception, so a failure is not taken for an
		// empty body.
		return response;
	}
	
	/**
	 * Default form of GET: always requests gzip.
	 */
	public static String GetJson(String getUrl) {
		return GetJson(getUrl, true);
	}
	/**
	 * Joins two bytes big-endian; data[0] is sign-extended, so {0x01,0x02} gives 258 and
	 * {0xFF,0x00} gives -256.
	 */
	private static int getShort(byte[] data) {
		return (data[0] << 8) | (data[1] & 0xff);
	}

	/********* POST NETWORK *************/
	public static class PostThreadTask extends ThreadPoolTask {
		private Handler mHandler = null;
		private List<BasicNameValuePair> mParams = null;

		public PostThreadTask(String url, List<BasicNameValuePair> params,
				Handler handler) {
			super(url);

			mHandler = handler;
			mParams = params;

		}

		@Override
		public void run() {
			// These defaults stand for any exception outside the socket group at 279, so such a
			// failure arrives as what=0 with obj "&".
			int doCallBackStatus = 0;
			String resultMsg = "";
			String resultMsg1 = "";

			HttpURLConnection urlConn = null;
			DataOutputStream out = null;
			String response = "";
			BufferedReader bufferedReader = null;
			try {

				URL url = new URL(getURL());

				if (PluginUtils.s_httpUrlConnectProxyIP != null
						&& PluginUtils.s_httpUrlConnectProxyPort != null) {

					urlConn = PluginUtils
							.getProxyHttpUrlConnection(
									url,
									PluginUtils.s_httpUrlConnectProxyIP,
									Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));

				} else {
					urlConn = (HttpURLConnection) url.openConnection();
				}

				// setDoOutput(true) is needed before getOutputStream() at 228 can return a stream
				// for the body.
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				urlConn.setConnectTimeout(10000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				urlConn.setRequestProperty("Accept-Encoding",
						"gzip, deflate");// 支持SC_OK输出gzip格式压缩包
				urlConn.setRequestProperty("con" + "nection", "Keep-Alive");
				urlConn.connect();

				out = new DataOutputStream(urlConn.getOutputStream());
				// Form body, e.g. pairs (a,"1") and (b,"x y") become "a=1&b=x+y".
				String strParams = getPostString(mParams);
				// writeBytes keeps only the low byte of each char; the URL-encoded string is
				// ASCII, so nothing is lost.
				out.writeBytes(strParams);
				out.flush();

				// This call finishes the request and reads the status line.
				int responseCode = urlConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {

					String encoding = urlConn.getContentEncoding();
					boolean gzip = encoding != null
							&& encoding.toLowerCase().contains("gzip");
					InputStream is = urlConn.getInputStream();

					if (gzip) {
						if (Common.DEBUG) {
							LogUtil.i("", "post gzip length = "
									+ is.toString().length());

						}

						GZIPInputStream gzipIn = new GZIPInputStream(is);
						InputStream responseStream = new BufferedInputStream(
								gzipIn);
						bufferedReader = new BufferedReader(
								new InputStreamReader(responseStream));
					} else {
						bufferedReader = new BufferedReader(
								new InputStreamReader(is));
					}

					String line;
					// readLine drops line terminators, so a multi-line body is joined with no
					// newlines.
					while ((line = bufferedReader.readLine()) != null) {
						response += line;
					}

					if (mHandler != null) {
						doCallBackStatus = 1;
						resultMsg = response;
						// The first parameter's value is sent back alongside the body, so params
						// must hold at least one pair.
						resultMsg1 = mParams.get(0).getValue();
					}
				} else {
					if (Common.DEBUG) {
						LogUtil.e("", "Error===" + responseCode);
					}

					doCallBackStatus = 0;
					resultMsg = "连接失败 responseCode = " + responseCode;
					resultMsg1 = mParams.get(0).getValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only socket errors and connect timeouts get the "连接超时" text; other exceptions
				// keep the defaults from 191.
				if ((e instanceof SocketException)
						|| (e instanceof SocketTimeoutException)
						|| (e instanceof ConnectTimeoutException)) {
					if (mHandler != null) {
						doCallBackStatus = 0;
						resultMsg = "连接超时";
						resultMsg1 = mParams.get(0).getValue();
					}
				}
			} finally {
				if (urlConn != null) {
					urlConn.disconnect();
				}
				try {
					if (out != null)
						out.close();
					if (bufferedReader != null)
						bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Sending from finally gives exactly one message per run whenever a handler is
				// set, whatever branch ran.
				if (mHandler != null) {

					Message msg = Message.obtain();
					msg.what = doCallBackStatus;
					// Format is body, '&', first parameter value, e.g. "ok&42" on success or
					// "连接超时&42" on a timeout.
					msg.obj = resultMsg + "&" + resultMsg1;

					mHandler.sendMessage(msg);
				}
			}
		}
	}

	public static void HttpPost(final String baseUrl,
			final List<BasicNameValuePair> params, Handler handler) {

		threadManager.start();

		PostThreadTask task = new PostThreadTask(baseUrl, params, handler);
		threadManager.addAsyncTask(task);

	}

	/**
	 * 获取请求文件的大小
	 * 
	 * @param fileUrl
	 */
	public static int GetRemoteFileSize(String fileUrl) {
		// -1 is returned for non-200 replies and for I/O or URL errors; getContentLength also
		// gives -1 when the server sends no length.
		int iSize = -1;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(fileUrl);
			if (PluginUtils.s_httpUrlConnectProxyIP != null
					&& PluginUtils.s_httpUrlConnectProxyPort != null) {

				conn = PluginUtils.getProxyHttpUrlConnection(url,
						PluginUtils.s_httpUrlConnectProxyIP,
						Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));

			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				iSize = conn.getContentLength();
			}

		} catch (MalformedURLException ee) {
			ee.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return iSize;
	}

	/**
	 * A null list gives an empty string, as does an empty list.
	 */
	public static String getPostString(List<BasicNameValuePair> params) {
		if (params == null)
			return "";
		StringBuilder resultSb = new StringBuilder();
		String value;
		// Each pair adds "name=value&" with both parts UTF-8 URL-encoded; if encoding fails, that
		// pair is left out.
		for (BasicNameValuePair pair : params) {
			try {
				value = URLEncoder.encode(pair.getValue(), "UTF-8");
				resultSb.append(URLEncoder.encode(pair.getName(), "UTF-8"))
						.append('=').append(value).append('&');
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// drop the trailing '&'
		if (resultSb.length() > 0)
			resultSb.deleteCharAt(resultSb.length() - 1);
		return resultSb.toString();
	}

	public static String GetLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			if (Common.DEBUG) {
				LogUtil.e("", ex.toString());
			}

		}
		// Null means no such address was found or the interface list could not be read.
		return null;
	}

	/************ UploadFile ************************** */
	public static void UploadFile(String sendUrl, String filePath, Handler handler) {

		// Body layout: "--*****\r\n", the part header line, a blank line, the file bytes, then
		// "\r\n--*****--\r\n".
		String twoHyphens = "--";
		String boundary = "*****";
		String end = "\r\n";
		HttpURLConnection con = null;
		FileInputStream fStream = null;
		try {
			// The part is always sent with filename image.jpg, whatever filePath names.
			String newName = "image.jpg";
			// 服务器的地址
			URL url = new URL(sendUrl);

			if (PluginUtils.s_httpUrlConnectProxyIP != null
					&& PluginUtils.s_httpUrlConnectProxyPort != null) {
				con = PluginUtils.getProxyHttpUrlConnection(url,
						PluginUtils.s_httpUrlConnectProxyIP,
						Integer.parseInt(PluginUtils.s_httpUrlConnectProxyPort));
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;" + "boundary=" + boundary);
			// getOutputStream() opens the connection, so all request properties must be set above
			// this line.
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; "
					+ "name=\"file1\";filename=\"" + newName + "\"" + end);
			// This blank line ends the part headers; the file bytes follow directly.
			ds.writeBytes(end);
			/* 取得文件的FileInputStream */
			fStream = new FileInputStream(filePath);
			/* 设置每次写入1024bytes */
			int bufferSize = 1024;
			// The file is copied in 1024-byte blocks; the last block writes only the bytes
			// actually read.
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			/* 从文件读取数据至缓冲区 */
			while ((length = fStream.read(buffer)) != -1) {
				/* 将资料写入DataOutputStream中 */
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			// The trailing "--" after the boundary marks the end of the multipart body.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			/* close streams */
			fStream.close();
			ds.flush();

			String response = "";
			// HttpURLConnection throws here on an error status, which sends the what=0 message
			// from the catch.
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				response += line;
			}
			ds.close();
			br.close();

			// Success message: obj is the response with line breaks removed by readLine.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = response;

			handler.sendMessage(msg);
		} catch (Exception e) {
			// Failure message has no obj; the handler is used on the caller's thread, not a pool
			// thread.
			Message msg = new Message();
			msg.what = 0;

			handler.sendMessage(msg);
		} finally {
			try {
				// The stream may already be closed at 456; closing a FileInputStream a second time
				// has no effect.
				if (fStream != null)
					fStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

}
