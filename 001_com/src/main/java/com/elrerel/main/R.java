package com.elrerel.main;

/**
*R 文件，包含各种资源id和取值
*
*/
public final class R {
	
	public static final class string {
		public static final int app_name			= 0x7f080002;
	}
}
