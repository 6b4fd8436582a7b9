package com.valnevia.ap.model;

/**
 * One plugin installed in the plugin framework.
 */
public class PgAction {
	private String pa; // 插件包名

	public PgAction(String pa) {
		this.pa = pa;
	}

	public String getPa() {
		return pa;
	}
}
