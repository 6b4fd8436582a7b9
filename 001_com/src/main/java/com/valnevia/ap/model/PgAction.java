package com.valnevia.ap.model;

/**
 * One plugin installed in the plugin framework.
 */
public class PgAction {
	private String packageName; // 插件包名

	public PgAction(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
}
