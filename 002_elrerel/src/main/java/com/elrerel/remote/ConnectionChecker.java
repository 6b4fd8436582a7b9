package com.elrerel.remote;

import com.elrerel.base.Logger;

class ConnectionChecker implements Runnable {
	final RemoteService service;
    ConnectionChecker (RemoteService b){
        service = b;
    }

	public void run(){
		// Reposts delayedTask every 3000 ms, so the check repeats until the handler drops it.
		Logger.i(RemoteService.className,"isConnect:"+RemoteService.enabled);
		if(RemoteService.enabled){}
		service.handler.postDelayed(service.delayedTask, 3000);
	}
}
