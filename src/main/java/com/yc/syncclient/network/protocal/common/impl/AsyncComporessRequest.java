/*
 * Base for asynchronous requests with compression turned on; request() starts the send and returns
 * null, so results arrive through callbacks.
 */
package com.yc.syncclient.network.protocal.common.impl;

import java.util.Map;

public abstract class AsyncComporessRequest extends BaseRequest{

	public AsyncComporessRequest(){
		
	}
	
	public AsyncComporessRequest(int command,Map<String,Object> reqData){
		super(command,true,reqData);
	}
	
	@Override
	public String request() {
		this.requestAsync();
		return null;
	}

}
