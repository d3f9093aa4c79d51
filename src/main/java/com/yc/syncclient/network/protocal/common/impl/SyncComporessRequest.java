/*
 * Blocking request with both compression and sync set to true; request() returns the text from
 * requestSync(), and the empty onReceive and onError overrides ignore callback events.
 */
package com.yc.syncclient.network.protocal.common.impl;

import java.util.Map;

public class SyncComporessRequest extends BaseRequest{
	
	public SyncComporessRequest(){
		
	}
	
	public SyncComporessRequest(int command,Map<String,Object> reqData){
		super(command,true,true,reqData);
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
