/*
 * Holds the URL handed to the order tasks and the map keys under which callers of PayBridge.pay
 * pass payment parameters.
 */
package com.elrerel.tv.pay.sp.config;

/**
 * PayBridge parses the payType value with Integer.parseInt, so it must be a decimal string.
 */
public class Constants {	
	/**从我方服务器获取订单的地址**/
	public static final String GET_ORDERID_URL = "http://pay.example/order/get.php";
	
	/* cp提供的参数 */
	//上传的CPID
	public static final String TABEL_CP_ID = "cpId";
	//计费点ID
	public static final String TABEL_GAME_ID = "gameId";
	//道具名称
	public static final String TABEL_PRODUCT_NAME = "propName";
	//扣费金额
	public static final String TABEL_PRODUCT_AMOUNT = "propAmount";
	//订单自定义参数
	public static final String TABEL_CP_EXDATA = "cpExData";
	
	//支付类型：1为周期扣费，2为按次
	public static final String TABEL_PAY_TYPE = "payType";
	//回调通知地址
	public static final String TABEL_CP_NOTIFY_URL = "notifyUrl";
	
	
}
