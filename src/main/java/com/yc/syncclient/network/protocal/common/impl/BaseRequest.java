/*
 * Common request base that fills the inherited command, payload, compression and sync fields.
 * Before the parent builds the request, it adds channel and token from the shared client to every
 * parameter map.
 */
package com.yc.syncclient.network.protocal.common.impl;

import com.yc.syncclient.Contants;
import com.yc.syncclient.network.protocal.common.RequestCommand;

import java.util.Map;

public abstract class BaseRequest extends RequestCommand{
	
	public BaseRequest(){
		
	}
	
	public BaseRequest(int command){
		this.command = command;
	}
	
	public BaseRequest(int command,Map<String,Object> reqData){
		this.command = command;
		this.requestData = reqData;
	}
	
	public BaseRequest(int command,boolean isCompress,Map<String,Object> reqData){
		this.command = command;
		this.requestData = reqData;
		this.isCompress = isCompress;
	}
	
	public BaseRequest(int command,boolean isCompress,boolean isSync,Map<String,Object> reqData){
		this.command = command;
		this.requestData = reqData;
		this.isCompress = isCompress;
		this.isSync = isSync;
	}
	
	@Override
	public String combineParam(Map<String,Object> param) {
		param.put("channel", Contants.syncClient.getChannel());
		param.put("token", Contants.syncClient.getToken());
		return super.combineParam(param);
	}

}
