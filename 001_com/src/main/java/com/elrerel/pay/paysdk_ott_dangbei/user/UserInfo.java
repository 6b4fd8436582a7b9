/*
 * Reads the userId extra of an Activity's launch intent; for any other Context no intent is read.
 */
package com.elrerel.pay.paysdk_ott_dangbei.user;

import android.app.Activity;
import android.content.Context;

public class UserInfo {

	// 启动方传入的 userId，由 AppSplashActivity 放进游戏界面的 intent；没有时为 ""
	public static String getUserId(Context ctx) {
		if (ctx instanceof Activity) {
			String userId = ((Activity) ctx).getIntent().getStringExtra("userId");
			if (userId != null) {
				return userId;
			}
		}
		return "";
	}
}
