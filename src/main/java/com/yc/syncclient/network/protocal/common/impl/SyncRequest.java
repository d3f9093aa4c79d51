/*
 * Blocking, uncompressed request: request() returns whatever requestSync() gives back, and the
 * empty onReceive and onError overrides ignore callback events.
 */
package com.yc.syncclient.network.protocal.common.impl;

import java.util.Map;

public class SyncRequest extends BaseRequest{
	
	public SyncRequest(){
		
	}
	
	public SyncRequest(int command,Map<String,Object> reqData){
		super(command,false,true,reqData);
	}

	@Override
	public void onReceive(String text) {
		
	}
	
	@Override
	public String request() {
		return this.requestSync();
	}
	
	@Override
	public void onError(int errorCode,String message) {
	}

}
