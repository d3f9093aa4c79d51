/*
 * Base class for protocol packets: it holds the fields every packet shares and provides helpers
 * that write length-prefixed strings into a byte stream and read them back. Each write helper
 * emits a 4-byte length from CommandUtil.intToByteArray and then the payload, which is either the
 * UTF-8 JSON from combineParam or its GZIP form from compress; a zero length stands for a null or
 * empty value. On the reading side, getTLV3Data and decompress undo the GZIP step, getIntData
 * decodes a fixed-width integer, and getCommand reads one command byte straight from a raw packet.
 */
package com.yc.syncclient.network.protocal.common;

import com.yc.common.JsonTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 协议数据的基础类
 */
public class Command
{

    /** 协议版本号 */
    public int version = 1;

    /** 命令值 */
    public int command;

    /** 请求ID */
    public int rid;

    /** 协议头数据 */
    public byte[] header;

    /** 协议体数据 */
    public byte[] body;

    public byte[] data;

    /** 协议整个package的长度 = header + body */
    public int length;

    public boolean is;

    /**
     * 写入字符串,不压缩,参数自行组合
     * 
     * @param baos
     * @param value 字符串参数
     * @throws IOException
     */
    public void addStringWithOutCombineParam(final ByteArrayOutputStream baos, final String value) throws IOException
    {
        // 拼装字符串参数
        if ((value != null && value.length() != 0))
        {
            // The prefix counts UTF-8 bytes, not chars: "中" is one char but three bytes, so its
            // prefix is 3.
            byte[] data = value.getBytes("UTF-8");
            baos.write(CommandUtil.intToByteArray(data.length, 4));
            baos.write(data);
        }
        else
        {
            // A null or empty value becomes a bare 4-byte zero length with no payload, so a reader
            // sees len 0 and reads nothing further.
            baos.write(CommandUtil.intToByteArray(0, 4));
        }
    }

    /**
     * 把参数组合成字符串后写入,不压缩
     * 
     * @param baos
     * @param param 字符串参数
     * @throws IOException
     */
    public void addString(final ByteArrayOutputStream baos, final Map<String, Object> param) throws IOException
    {
        //拼装字符串参数
        final String value = combineParam(param);
        // Once combineParam has turned the map into JSON, the string is framed exactly as in
        // addStringWithOutCombineParam.
        if ((value != null && value.length() != 0))
        {
            byte[] data = value.getBytes("UTF-8");
            baos.write(CommandUtil.intToByteArray(data.length, 4));
            baos.write(data);
        }
        else
        {
            baos.write(CommandUtil.intToByteArray(0, 4));
        }
    }

    /**
     * Overridable hook that turns request parameters into the string payload; both addString and
     * addCompressedString pass through it.
     */
    public String combineParam(final Map<String, Object> param)
    {
        return JsonTool.toString(param);
    }

    /**
     * 把参数组合成字符串,压缩后写入
     * 
     * @param baos
     * @param param 字符串参数
     * @throws IOException 异常
     */
    public void addCompressedString(final ByteArrayOutputStream baos, final Map<String, Object> param) throws IOException
    {

        //拼装字符串参数
        final String value = combineParam(param);

        // Unlike addString, the length prefix written below counts the GZIP bytes, not the raw
        // UTF-8 bytes.
        if ((value == null) || (value.length() == 0))
        {
            baos.write(CommandUtil.intToByteArray(0, 4));
        }
        else
        {
            byte[] data = compress(value);
            baos.write(CommandUtil.intToByteArray(data.length, 4));
            baos.write(data);
        }
    }

    /**
     * 获取第三种类型的字符串
     * 
     * @param data 数据
     * @param start 开始
     * @param len 长度
     * @return 第三种类型的字符串
     */
    protected static String getTLV3Data(final byte[] data, final int start, final int len)
    {
        int index = start;
        // Rejects a null array, a negative start or length, and any range past the end; writing
        // len > data.length - index avoids int overflow of index + len. E.g. data length 10, start
        // 8, len 5: 5 > 2, so an empty string is returned.
        if (data == null || index < 0 || len < 0 || index > data.length || len > data.length - index)
        {
            return "";
        }
        byte[] tmp = CommandUtil.getDefaultByte(len);
        System.arraycopy(data, index, tmp, 0, tmp.length);
        // The slice must be one complete GZIP stream; otherwise decompress catches the IOException
        // and returns an empty string.
        return decompress(tmp);
    }

    /**
     * 压缩字符串参数
     * 
     * @param str 字符串参数
     * @return 压缩后的字节数组
     */
    protected byte[] compress(final String str)
    {
        if (str == null)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try
        {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            // Closing the GZIP stream writes its trailer, so out holds a complete stream only
            // after this call.
            gzip.close();
        }
        catch (IOException e)
        {
        	// On an IOException the trace is printed and whatever bytes were written so far are
        	// returned.
        	e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * 解压缩
     * 
     * @param compressed 要解压缩的字节数组
     * @return 解压缩后的字符串
     */
    public static final String decompress(final byte[] compressed)
    {
        if ((compressed == null) || (compressed.length == 0))
        {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(compressed);
            GZIPInputStream gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream; until then the loop copies the output in chunks of
            // up to 256 bytes.
            while ((n = gunzip.read(buffer)) >= 0)
            {
                out.write(buffer, 0, n);
            }
            gunzip.close();
            return new String(out.toByteArray(), "UTF-8");

        }
        catch (IOException e)
        {
            // Corrupt or non-GZIP input yields an empty string instead of an exception, so callers
            // cannot tell it apart from empty data.
            return "";
        }
    }

    /**
     * 
     * @param data byte[]
     * @param startIndex int
     * @param length int
     * @return int
     */
    protected static int getIntData(byte[] data, final int startIndex, final int length)
    {
        byte[] tmp = CommandUtil.getDefaultByte(length);
        // No bounds check here: a range past the end of data makes arraycopy throw, so callers
        // check the length first.
        System.arraycopy(data, startIndex, tmp, 0, tmp.length);
        return CommandUtil.byteArrayToInt(tmp);
    }
    
    /**
     * 获取命令头中的command信息
     * @param data
     * @return
     */
    public static int getCommand(byte[] data)
    {
        if (data.length > 6)
        {
            // Index 6 is the second byte of the 2-byte command field, which follows the 4-byte
            // length and the 1-byte version; masking with 0xFF turns a negative byte such as -1
            // into 255.
            byte bCommand = data[6];
            return 0xFF & bCommand;
        }
        else
            return 0;

    }
}
