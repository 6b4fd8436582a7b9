/*
 * Builds the text placed in the pairing QR code: the base URL followed by this device's IP, a
 * port, its brand-model name, its MAC address and a version. The IP comes from the ethernet or
 * wifi interface, depending on what Utils.checkNet reports. With no usable network it shows a
 * one-button alert on the given activity and returns an empty string. That empty string makes
 * QrBitmapEncoder.createQrBitmap return no bitmap.
 */
package com.elrerel.socket.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import com.elrerel.base.DeviceInfoUtils;
import com.elrerel.base.Logger;
import com.elrerel.base.Utils;

public class QrCodeHelper {
    private static final String TAG = QrCodeHelper.class.getName();
    private String first = "";
    private String second = "";

    /**
     * 创建二维码的内容
     *
     * @param baseUrl 二维码的基本信息
     * @return 返回二维码的内容
     */
    public static String buildQrContent(Activity context, String baseUrl, int port, int version) {
        int networkType = Utils.checkNet(context);
        String ip = "";

        // 2: ethernet, 1: wifi, 0: no network
        if (networkType == 2) {
            ip = DeviceInfoUtils.getEthernetIp();
        } else if (networkType == 1) {
            ip = DeviceInfoUtils.getWifiIp(context);
        } else {
            // Any checkNet result other than 0, 1 or 2 falls to the second alert, which asks for
            // wifi or ethernet. Both branches return before any query string is built.
            if (networkType == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("请检查您的网络连接");
                builder.setPositiveButton("确认", new NetworkErrorDismissListener());
                builder.create().show();
                return "";
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("请使用wifi或以太网络");
                builder.setPositiveButton("确认", new WifiWarningDismissListener());
                builder.create().show();
                return "";
            }
        }
        String macAddress = DeviceInfoUtils.getMac();
        String deviceName = Build.BRAND + "-" + Build.MODEL;
        // The separator depends on whether baseUrl already has a query. For example, baseUrl
        // "x?a=1" with port 8080 and version 3 gives "x?a=1&serverIp=…&port=8080&…&version=3",
        // while "x" gives "x?serverIp=…".
        String qrData = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "serverIp=" + ip + "&port=" + port
                + "&deviceName=" + deviceName + "&macAddress=" + macAddress + "&version=" + version; //version版本号
        Logger.i(TAG, "qrData:" + qrData);
        return qrData;
    }
}
