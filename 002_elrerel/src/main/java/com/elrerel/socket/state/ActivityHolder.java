/*
 * Holds the current Activity and ConnectionCallback for other code to read back. Both are null
 * until set, and access is not synchronized.
 */
package com.elrerel.socket.state;

import android.app.Activity;

import com.elrerel.socket.popup.ConnectionCallback;

public class ActivityHolder {
    private Activity activity = null;
    private ConnectionCallback session = null;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setConnectionCallback(ConnectionCallback session) {
        this.session = session;
    }

    public ConnectionCallback getConnectionCallback() {
        return session;
    }
}
