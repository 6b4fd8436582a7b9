/*
 * Carries one module's name, its local version and, once CheckMoludesVersion finds a newer
 * version, its download URL; all fields start as "" rather than null.
 */
package com.elrerel.main.update;

// 模块信息：名字、本地版本、新版本下载地址
public class ModulesInfo {
	private String moduleName = "";
	private String localVersion = "";
	private String downUrl = "";

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
}
