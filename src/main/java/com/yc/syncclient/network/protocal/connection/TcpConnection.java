/*
 * Opens a fresh socket for each request, writes the request bytes, and collects reads until the
 * length-prefixed reply is complete, then closes everything. writeCommand reports every failure
 * through request.onError, parses the reply on a new thread and returns request.rid.
 * requestCommand parses on the caller's thread, returns the response body and lets exceptions
 * propagate.
 */
package com.yc.syncclient.network.protocal.connection;

import com.yc.syncclient.network.protocal.ProtocalClientConstant;
import com.yc.syncclient.network.protocal.common.CommandUtil;
import com.yc.syncclient.network.protocal.common.RequestCommand;
import com.yc.syncclient.network.protocal.common.ResponseCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class TcpConnection implements Connection{
	
	static Logger logger = Logger.getLogger(TcpConnection.class);
	
	private String address;
	private int port;
	
	public  TcpConnection(String address,int port) {
		this.address = address;
		this.port = port;
	}
	
	@Override
	public int writeCommand(RequestCommand request) {
		
		// If connect fails, onError is called and client stays null, which triggers the early
		// Integer.MIN_VALUE return below.
		Socket client = null;
		try {
			client = connect();
		} catch (SocketTimeoutException e) {
			request.onError(ProtocalClientConstant.RequestCode.TIME_OUT,null);
		}catch (IOException e) {
			request.onError(ProtocalClientConstant.RequestCode.CONNECTION_FAILD,null);
		} catch (Exception e) {
			request.onError(ProtocalClientConstant.RequestCode.CONNECTION_FAILD,null);
		}
		
		if(client==null){
			return Integer.MIN_VALUE;
		}
		
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			os = client.getOutputStream();
			byte[] bytes = request.getRequestByte();
			os.write(bytes);

			is = client.getInputStream();
			baos = new ByteArrayOutputStream();

			byte[] data = new byte[10240];

			int readCount = is.read(data);

			while (readCount > 0) {
				baos.write(data, 0, readCount);

				// The first four buffered bytes give the expected length, and the frame is
				// complete once the buffer holds at least that many bytes. For example, a prefix
				// of 30000 with full 10240-byte reads finishes on the third read, at 30720 bytes.
				if (baos.size() >= 4) {
					byte[] bLen = new byte[4];
					System.arraycopy(baos.toByteArray(), 0, bLen, 0, bLen.length);
					int dataLength = CommandUtil.byteArrayToInt(bLen);
					if (dataLength <= baos.size()) {
						ResponseCommand respCommand = request.getRespCommand();
						respCommand.setReqCommand(request);
						final byte[] allData = baos.toByteArray();
						// Parsing runs on its own thread so this method returns without waiting;
						// allData is copied from the buffer before closeConnect runs.
						new Thread(){
							@Override
							public void run() {
								respCommand.parse(allData);
							}
						}.start();
						break;
					}
				}

				// If the peer closes before the frame is complete, read returns -1 and the loop
				// ends with nothing parsed and no onError call.
				readCount = is.read(data);
			}
		} catch (SocketTimeoutException e) {
			logger.error("Request SocketTimeoutException:"+e.getMessage());
			request.onError(ProtocalClientConstant.RequestCode.TIME_OUT,null);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("Request IOException:"+e.getMessage());
			request.onError(ProtocalClientConstant.RequestCode.CONNECTION_FAILD,null);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error("Request Exception:"+e.getMessage());
			request.onError(ProtocalClientConstant.RequestCode.SERVER_ERROR,null);
			e.printStackTrace();
		}finally{
			closeConnect(baos, baos, is, client);
		}
		// rid is returned even after an I/O error was reported above; only a failed connect
		// returns Integer.MIN_VALUE.
		return request.rid;
	}

	@Override
	public String requestCommand(RequestCommand request) throws Exception {
		String result = null;
		
		Socket client = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		
		// Connect failures are thrown before the try block, so nothing is closed for them. If the
		// stream ends before a full frame, result stays null.
		client = connect();
		try {
			os = client.getOutputStream();
			byte[] bytes = request.getRequestByte();
			os.write(bytes);
			
			is = client.getInputStream();
			baos = new ByteArrayOutputStream();
			
			byte[] data = new byte[10240];
			
			int readCount = is.read(data);

			while (readCount > 0) {
				baos.write(data, 0, readCount);
				if (baos.size() >= 4) {
					byte[] bLen = new byte[4];
					System.arraycopy(baos.toByteArray(), 0, bLen, 0, bLen.length);
					int dataLength = CommandUtil.byteArrayToInt(bLen);
					if (dataLength <= baos.size()) {
						ResponseCommand respCommand = request.getRespCommand();
						byte[] allData = baos.toByteArray();
						respCommand.parse(allData);
						result = respCommand.getBody();
						break;
					}
				}

				readCount = is.read(data);
			}
		} finally{
			closeConnect(baos, baos, is, client);
		}
		
		return result;
	}
	
	private Socket connect() throws Exception{
		logger.debug("connect to : [" +address+":"+port+"]");
		SocketAddress socketAddress = new InetSocketAddress(address, port);
		Socket client = new Socket();
		client.setTcpNoDelay(true);
		// The connect wait is capped at 5000 ms. After that, setSoTimeout makes any read throw
		// SocketTimeoutException once 20000 ms pass with no data.
		client.connect(socketAddress, 5000);
		client.setSoTimeout(20000);
		return client;
	}
	
	/**
	 * Each close is wrapped on its own, so one failure does not skip the rest, and the socket is
	 * closed last.
	 */
	private void closeConnect(ByteArrayOutputStream baos,OutputStream os,InputStream is,Socket socket){
		if(baos != null){
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(os != null){
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(is != null){
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if(socket != null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	


}
