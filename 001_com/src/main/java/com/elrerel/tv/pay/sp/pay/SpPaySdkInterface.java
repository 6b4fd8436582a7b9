/*
 * Runs one payment at a time. cyclePay or oncePay checks the four required parameters, stores them
 * in a new PayInfo and starts an order task. Its outcome reaches getOrderIdHandler, which either
 * starts the channel payment or reports failure. Every result goes through sendResult to the
 * Handler the caller passed in. All state is static, so each call replaces what the previous one
 * stored, and init must run before a payment can reach the order task.
 */
package com.elrerel.tv.pay.sp.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrerel.base.Logger;
import com.elrerel.pay.paysdk_ott_dangbei.ChannelPay;
import com.elrerel.pay.paysdk_ott_dangbei.order.CycleOrderTask;
import com.elrerel.pay.paysdk_ott_dangbei.order.OnceOrderTask;
import com.elrerel.pay.paysdk_ott_dangbei.order.PayInfo;
import com.elrerel.tv.pay.sp.config.Constants;

import java.util.HashMap;

public class SpPaySdkInterface {

	public static final String TAG = SpPaySdkInterface.class.getName();

	/**
	 * Result handler of the latest pay or cancel call; sendResult drops results while it is null.
	 */
	private static Handler mHandler = null;
	
	private static Context mCtx = null;

	/**
	 * Set only by init and not cleared by destroy; cyclePay and oncePay request no order while it
	 * is false.
	 */
	static boolean isInitSuc = false;

	/**
	 * Current order. It is replaced only after cpId, gameId, propName and propAmount are all
	 * non-empty; before the first order its order id is "".
	 */
	static PayInfo info = new PayInfo();

	/**
	 * Charges info's prop name and amount under its server order id. Only channel codes 0 and -1
	 * are forwarded, with info's order id and an empty message. info is read when the result
	 * arrives, so a pay call made in between changes which order id is reported.
	 */
	static void startCycleSpPay() {
		Log.d(TAG, "startCycleSpPay");

		ChannelPay.pay(mCtx, info.getServerOrderId(), info.getPropName(), info.getPropAmount(),
				new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case -1: {
							String orderId = info.getOrderId();
							sendResult(-1, orderId, "");

							break;
						}
						case 0: {
							String orderId = info.getOrderId();
							sendResult(0, orderId, "");
							break;
						}
						}
					}

				});
	}

	/**
	 * Same channel call and result mapping as startCycleSpPay.
	 */
	static void startOnceSpPay() {
		Logger.d(TAG, "startOnceSpPay");
		ChannelPay.pay(mCtx, info.getServerOrderId(),
				info.getPropName(), info.getPropAmount(), new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						int code = msg.what;
						switch (code) {
						case -1: {
							String orderId = info.getOrderId();
							sendResult(-1, orderId, "");
							break;
						}
						case 0: {
							String orderId = info.getOrderId();
							sendResult(0, orderId, "");
							break;
						}
						}
					}

				});
	}

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that initialises
	 * this class.
	 */
	private static Handler getOrderIdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 101 and 103 go on to the cycle or once channel payment; 102 and 104 end the request
			// with a -1 result.
			case 101: {
				startCycleSpPay();
				break;
			}
			case 102: {
				Logger.e(TAG, "HTTP_GET_ORDERID_CYCLE_FAIL get orderid is fail");
				sendResult(-1, info.getOrderId(), "get orderid is fail");
				break;
			}
			case 103: {
				startOnceSpPay();
				break;
			}
			case 104: {
				Logger.e(TAG, "HTTP_GET_ORDERID_ONCE_FAIL get orderid is fail");
				sendResult(-1, info.getOrderId(), "get orderid is fail");
				break;
			}
			}
		}

	};

	public static void init(Context ctx) {
		Log.d(TAG, "init");
		isInitSuc = true;
	};

	public static void destroy(Context ctx) {
		Log.d(TAG, "destroy");
	};

	public static String getUserId(Context ctx) {
		return com.elrerel.pay.paysdk_ott_dangbei.user.UserInfo.getUserId(ctx);

	};
	
	public static void getChannelSdkVer(Context ctx) {
		
	};
	
	public static void checkValid(Context mCtx, final Handler handler) {

	}



	/**
	 * Context and result handler are stored before validation, so even a rejected call redirects
	 * later results of an earlier pending payment to this handler.
	 */
	public static void cyclePay(Context context, HashMap<String, String> table, Handler result) {
		Log.d(TAG, "cyclePay");
		mCtx = context;
		mHandler = result;
		
		String cpId = table.get(Constants.TABEL_CP_ID);
		String gameId = table.get(Constants.TABEL_GAME_ID);
		String propName = table.get(Constants.TABEL_PRODUCT_NAME);
		String propAmount = table.get(Constants.TABEL_PRODUCT_AMOUNT);

		// Checks stop at the first empty field, in the order cpId, gameId, propName, propAmount.
		// Because info is replaced only after all four pass, the failure carries the previous
		// order's id.
		if (cpId == null || cpId.equals(""))
		{
			sendResult(-1, info.getOrderId(), "cpId is null");
			return;
		}

		if (gameId == null || gameId.equals(""))
		{
			sendResult(-1, info.getOrderId(), "gameId is null");
			return;
		}

		if (propName == null || propName.equals(""))
		{
			sendResult(-1, info.getOrderId(), "propName is null");
			return;
		}

		if (propAmount == null || propAmount.equals(""))
		{
			sendResult(-1, info.getOrderId(), "amout is null");
			return;
		}

		info = new PayInfo();
		info.setCpId(cpId);
		info.setGameId(gameId);
		info.setPropName(propName);
		info.setPropAmount(propAmount);
		// cpExData and notifyUrl are optional and may be stored as null.
		info.setCpExData(table.get(Constants.TABEL_CP_EXDATA));
		info.setNotifyUrl(table.get(Constants.TABEL_CP_NOTIFY_URL));

		// info is already replaced here, so an init failure reports the fresh PayInfo's order id.
		if (!isInitSuc) {
			sendResult(-1, info.getOrderId(), "init sdk fail");
		} else {
			CycleOrderTask getOrderIdExecute = new CycleOrderTask(mCtx, info);
			getOrderIdExecute.execute(Constants.GET_ORDERID_URL, getOrderIdHandler);
		}
	}

	public static void oncePay(Context context, HashMap<String, String> table, Handler result) {
		Log.d(TAG, "oncePay");
		mCtx = context;
		mHandler = result;

		String cpId = table.get(Constants.TABEL_CP_ID);
		String gameId = table.get(Constants.TABEL_GAME_ID);
		String propName = table.get(Constants.TABEL_PRODUCT_NAME);
		String propAmount = table.get(Constants.TABEL_PRODUCT_AMOUNT);

		if (cpId == null || cpId.equals(""))
		{
			sendResult(-1, info.getOrderId(), "cpId is null");
			return;
		}

		if (gameId == null || gameId.equals(""))
		{
			sendResult(-1, info.getOrderId(), "gameId is null");
			return;
		}

		if (propName == null || propName.equals(""))
		{
			sendResult(-1, info.getOrderId(), "propName is null");
			return;
		}

		if (propAmount == null || propAmount.equals(""))
		{
			sendResult(-1, info.getOrderId(), "amout is null");
			return;
		}

		info = new PayInfo();
		info.setCpId(cpId);
		info.setGameId(gameId);
		info.setPropName(propName);
		info.setPropAmount(propAmount);
		// These literals equal Constants.TABEL_CP_EXDATA and TABEL_CP_NOTIFY_URL.
		info.setCpExData((String) table.get("cpExData"));
		info.setNotifyUrl((String) table.get("notifyUrl"));

		if (!isInitSuc) {
			sendResult(-1, info.getOrderId(), "init sdk fail");
		} else {
			OnceOrderTask getOrderIdExecute = new OnceOrderTask(mCtx, info);
			getOrderIdExecute.execute(Constants.GET_ORDERID_URL, getOrderIdHandler);
		}

	};

	public static void cancelCyclePay(Context ctx, String orderId, Handler result) {
		mCtx = ctx;
		mHandler = result;

		// Both checks report -1 with the current order id, not the one passed in.
		if (orderId == null || orderId.equals(""))
		{
			String currentOrderId = info.getOrderId();
			sendResult(-1, currentOrderId, "orderId is null");
			return;
		}

		if (!isInitSuc)
		{
			String currentOrderId = info.getOrderId();
			sendResult(-1, currentOrderId, "init sdk fail");
			return;
		}
	}

	/**
	 * Puts the order id under "order" and the message under "decs" in a Bundle sent as msg.obj.
	 * PayResultHandler reads those keys, so both sides must change together.
	 */
	static void sendResult(int resultType, String orderId, String message) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = resultType;
			Bundle bundle = new Bundle();
			bundle.putString("order", orderId);

			bundle.putString("decs", message);

			msg.obj = bundle;
			mHandler.sendMessage(msg);
		}

	}


}
