package com.yc.syncclient.network.protocal.connection;

import com.yc.syncclient.network.protocal.common.RequestCommand;

/**
 * writeCommand hands parsing to another thread. requestCommand blocks and returns the parsed body
 * to the caller.
 */
public interface Connection {
	/**
	 * 发送请求，响应在新线程中解析
	 * 
	 * @param request 请求命令
	 * @return int 请求id，连接失败时为Integer.MIN_VALUE
	 */
	public int writeCommand(RequestCommand request);

	/**
	 * 发送数据并等待
	 * 
	 * @param request 请求命令
	 * @return String 服务器返回的数据
	 * @throws Exception 
	 */
	public String requestCommand(RequestCommand request) throws Exception;

	
}
