/*
 * Abstract base for outgoing requests: each instance gets a rid from a static counter, collects
 * parameters in requestData, and serializes itself as an 11-byte header (length, version, command,
 * rid) followed by a length-prefixed JSON body, optionally GZIP-compressed. getRequestByte builds
 * both parts and then overwrites the first 4 bytes with the total packet length. Subclasses supply
 * request, onReceive and onError. requestAsync enqueues the request on CommandQueue for the sender
 * thread, while requestSync writes it through a TCP connection and waits for the result. The send
 * count and timestamps drive the 10 s resend and 30 s timeout rules that CommandQueue checks.
 */
package com.yc.syncclient.network.protocal.common;

import com.yc.syncclient.network.protocal.connection.Connection;
import com.yc.syncclient.network.protocal.connection.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestCommand extends Command
{

    /** 请求ID的初始值 */
    private static int beginRid = 10;

    // 是否有压缩字段
    public boolean isCompress = false;

    // 是否同步
    public boolean isSync = false;

    //发送次数
    public int sendTimes = 0;

    //首次发送时间
    public long firstSendTime = 0;

    //上一次发送时间
    public long sendTime = 0;

    /**
     * 构造函数，开始的时候rid如果已经存在了，就赋值就ok了，不用重新赋值
     */
    public RequestCommand()
    {
        // rid is still 0 at this point, so each new instance takes the next counter value: 10, 11,
        // 12 and so on.
        if (this.rid == 0)
        {
            this.rid = beginRid++;
        }
    }

    /**
     * 创建请求包
     */
    public void buildHeader()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // If writing fails, this 11-byte zeroed array is what remains.
        this.header = new byte[11];

        try
        {
            // Widths 4+1+2+4 make the 11-byte header; the length field starts out as 11 and is
            // overwritten later by updateTotalLength with the full packet size.
            bos.write(CommandUtil.intToByteArray(11, 4));

            bos.write(CommandUtil.intToByteArray(this.version, 1));

            bos.write(CommandUtil.intToByteArray(this.command, 2));

            bos.write(CommandUtil.intToByteArray(this.rid, 4));

            this.header = bos.toByteArray();
        }
        catch (Exception e)
        {
            try
            {
                bos.close();
            }
            catch (IOException e1)
            {
            }
        }
    }

    public abstract void onReceive(String message);

    public abstract void onError(int code, String message);

    public abstract String request();

    protected void requestAsync()
    {
        CommandQueue.addQueue(this);
    }

    //同步请求，要等待结果
    protected String requestSync()
    {
        String result = null;
        try
        {
            Connection conn = ConnectionFactory.getTcpConnection();
            // Any exception, including a failed connection, is printed and null is returned, so
            // callers must handle null.
            result = conn.requestCommand(this);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        return result;
    }

    /**
     * 把请求参数写入协议体，按isCompress决定是否压缩
     */
    protected void buildBody()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (isCompress)
            {
                // When compressing, the body's 4-byte prefix counts GZIP bytes; getRespCommand
                // passes the same isCompress flag so the response is decoded the same way.
                addCompressedString(baos, requestData);
            }
            else
            {
                addString(baos, requestData);
            }
            body = baos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Prefixes the current data array with its 4-byte length and replaces data with the result;
     * data must already be set, and each call adds another prefix.
     */
    protected void buildData()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
        	baos.write(CommandUtil.intToByteArray(data.length, 4));
        	baos.write(data);
			data = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public byte[] getRequestByte() throws Exception
    {
        // The header must be built before the body because combineData writes the header first and
        // then patches its leading 4 bytes with the total length.
        buildHeader();
        buildBody();
        return combineData(this.header, this.body);
    }

    public ResponseCommand getRespCommand()
    {
        // The response parser inherits this request's compression and sync flags, which decide how
        // it decodes the body and whether it calls back on its own.
        return new ResponseCommand(this.isCompress, this.isSync);
    }

    protected void timeout(int code)
    {

    }

    protected byte[] combineData(final byte[] header, final byte[] body) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            if (header != null)
            {
                baos.write(header);
            }
            if (body != null)
            {
                baos.write(body);
            }

            return updateTotalLength(baos);
        }
        catch (Exception e)
        {
            // Rethrows as a plain Exception that carries only the message.
            throw new Exception(e.getMessage());
        }

    }

    protected byte[] updateTotalLength(ByteArrayOutputStream bos) throws IOException
    {
        // The length counts the whole packet, including the length field itself: an 11-byte header
        // plus a body of a 4-byte prefix and 20 JSON bytes gives 35.
        this.length = bos.size();
        byte[] totalLength = CommandUtil.intToByteArray(this.length, 4);
        try
        {
            bos.flush();
        }
        catch (Exception e)
        {
        }
        byte[] data = bos.toByteArray();
        // Only the returned copy gets the patched length in bytes 0 to 3; the stream keeps the
        // earlier value.
        System.arraycopy(totalLength, 0, data, 0, totalLength.length);

        return data;
    }

    protected Map<String, Object> requestData;

    /**
     * 增加请求的参数
     * @param key
     * @param value
     */
    public void addRequestData(String key, Object value)
    {
        if (requestData == null)
        {
            requestData = new HashMap<String, Object>();
        }
        requestData.put(key, value);
    }

    public Map<String, Object> getRequestData()
    {
        return requestData;
    }

    public void setRequestData(Map<String, Object> requestData)
    {
        this.requestData = requestData;
    }

    /**
     * firstSendTime is set only on the first send and anchors the 30 s timeout; sendTime moves on
     * every send and anchors the 10 s resend interval.
     */
    public void addSendTimes()
    {
        if (firstSendTime == 0)
        {
            firstSendTime = System.currentTimeMillis();
        }
        sendTime = System.currentTimeMillis();
        sendTimes++;
    }

    /**
     * A request that was never sent never times out, because firstSendTime stays 0 until
     * addSendTimes runs; one first sent at t=0 counts as timed out from t=30001 ms.
     */
    public boolean isTimeout()
    {
        //已发送过且第一次发送时间超过30秒，则超时了
        if ((System.currentTimeMillis() - firstSendTime > 30000) && (firstSendTime > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要重发等待队列中的消息，条件是已发送次数低于最大次数，当前时间-最后发送时间 > 10秒
     * @return
     */
    public boolean isNeedResendCommand()
    {
        // With sendTimes 2 and a last send 12 s ago this returns true; at sendTimes 3 it never
        // does, and a never-sent request (sendTime 0) is always due.
        if (sendTimes < 3)
        {
            if (System.currentTimeMillis() - sendTime > 10000)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 如果子类需要根据收到的命令处理队列中的命令，则在子类中重写此方法并判断
     * @param reqCommand
     * @return
     */
    public boolean isEqual(RequestCommand reqCommand)
    {
        // Subclasses override this so that CommandQueue.addQueue treats matching requests as
        // duplicates and drops the new one.
        return false;
    }

    public Map<String, Object> getRequestParam()
    {
        // Returns a new empty map on each call, independent of requestData.
        Map<String, Object> param = new HashMap<String, Object>();
        return param;
    }

}
