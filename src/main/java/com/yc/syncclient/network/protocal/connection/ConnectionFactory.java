/*
 * Builds connections by type. Only TCP produces an object: each call makes a new TcpConnection
 * aimed at the configured server domain and port.
 */
package com.yc.syncclient.network.protocal.connection;

import com.yc.syncclient.network.protocal.ProtocalClientConstant;

public class ConnectionFactory {
	
	/**
	 * 建立tcp链接
	 * @return tcp链接
	 */
	public static Connection getTcpConnection(){
		return getConnection(ConnectionType.TCP);
	}
	
	/**
	 * 建立Push链接（当前未实现，返回null）
	 * @return null
	 */
	public static Connection getPushConnection(){
		return getConnection(ConnectionType.PUSH);
	}
	
	
	public static Connection getConnection(ConnectionType ct){
		Connection conn = null;
		switch(ct){
	 		case TCP:
	 			conn = new TcpConnection(ProtocalClientConstant.SERVER_DOMAIN, ProtocalClientConstant.SERVER_PORT);
	 			break;
	 		// HTTP and PUSH land here, so getPushConnection and getConnection(HTTP) return null
	 		// and callers must check for it.
	 		default:
	 			conn = null;
	 			break;
	 	}
	 	return conn;
	}
	
	public static enum ConnectionType{
		TCP,HTTP,PUSH;
	}
	
}
