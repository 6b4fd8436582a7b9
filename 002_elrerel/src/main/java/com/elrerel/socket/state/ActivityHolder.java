package com.elrerel.socket.state;

import android.app.Activity;

import com.elrerel.socket.callback.ConnectionCallback;

public class ActivityHolder {
    private Activity activity = null;
    private ConnectionCallback session = null;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSession(ConnectionCallback session) {
        this.session = session;
    }

    public ConnectionCallback getSession() {
        return session;
    }
}
