/*
 * Logs the service's enabled flag, then posts the service's delayed task on its handler to run
 * 3000 ms later.
 */
package com.elrerel.remote;

import com.elrerel.base.Logger;

class ConnectionChecker implements Runnable {
	final RemoteService service;
    ConnectionChecker (RemoteService service){
        this.service = service;
    }

	public void run(){
		Logger.i(RemoteService.TAG,"isConnect:"+RemoteService.enabled);
		service.handler.postDelayed(service.delayedTask, 3000);
	}
}
