package plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import com.elrerel.base.Configs;
import com.elrerel.main.ModulesManager;
import com.elrerel.main.SocketHandlerCallback;
import com.minovan.plugin.LayaPluginManager;

/**
 * Starts the app's own modules (phone remote, mouse, socket server) for the game activity.
 */
public class PluginLauncher {
	private static final String TAG = "PluginLauncher";
	private Activity mActivity;

	// 手机发来的游戏数据（what 5，obj 为文本）转给正在运行的游戏
	private Handler mGameDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SocketHandlerCallback.COMMAND_GAME_DATA) {
				Bundle param = new Bundle();
				param.putString("data", (String) msg.obj);
				try {
					LayaPluginManager.getInstance().invokeMethod("onGameData", param);
				} catch (Exception e) {
					// 游戏引擎还没启动
					Log.e(TAG, "game data dropped " + e.toString());
				}
			}
		}
	};

	public PluginLauncher(Activity act) {
		mActivity = act;
	}

	/**
	 * spid is the plugin manager's sp id; the callback gets 0 once the modules are started.
	 */
	public void initialize(int spid, ValueCallback<Byte> callback) {
		Log.d(TAG, "initialize spid " + spid);
		// 手机作为遥控器，滑动控制鼠标移动；作为游戏内的 SDK 启动
		ModulesManager.init(mActivity, Configs.TV_RECEIVE_MSG_PORT, true, true, false, true,
				mGameDataHandler);
		callback.onReceiveValue((byte) 0);
	}
}
