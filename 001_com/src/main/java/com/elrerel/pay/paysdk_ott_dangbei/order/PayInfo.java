/*
 * Holds one purchase. The caller fills cpId, gameId, the prop name and amount, and the optional
 * cpExData and notifyUrl. OrderTask reads these for the order request and writes orderId and
 * serverOrderId from the server's reply.
 */
package com.elrerel.pay.paysdk_ott_dangbei.order;

// 一次支付的订单信息
public class PayInfo {
	private String cpId = "";
	private String gameId = "";
	private String propName = "";
	private String propAmount = "";
	/**
	 * Null rather than "" by default, so OrderTask leaves the key out of productInfo when it is
	 * never set.
	 */
	private String cpExData = null;
	private String notifyUrl = null;
	// 我方订单号，结果里回给游戏
	private String orderId = "";
	// 交给渠道计费的订单号
	private String serverOrderId = "";

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropAmount() {
		return propAmount;
	}

	public void setPropAmount(String propAmount) {
		this.propAmount = propAmount;
	}

	public String getCpExData() {
		return cpExData;
	}

	public void setCpExData(String cpExData) {
		this.cpExData = cpExData;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getServerOrderId() {
		return serverOrderId;
	}

	public void setServerOrderId(String serverOrderId) {
		this.serverOrderId = serverOrderId;
	}
}
