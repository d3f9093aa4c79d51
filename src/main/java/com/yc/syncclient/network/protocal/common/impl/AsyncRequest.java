/*
 * Base for asynchronous requests that sets no compression flag; request() starts the send and
 * always returns null, so results come through callbacks.
 */
package com.yc.syncclient.network.protocal.common.impl;

import java.util.Map;

public abstract class AsyncRequest extends BaseRequest{
	
	public AsyncRequest(){
		
	}
	
	public AsyncRequest(int command,Map<String,Object> reqData){
		super(command,reqData);
	}

	@Override
	public String request() {
		this.requestAsync();
		return null;
	}

}
