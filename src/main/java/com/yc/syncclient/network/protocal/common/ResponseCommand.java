/*
 * Decodes a server response packet: a 13-byte header (4-byte length, 1-byte version, 2-byte
 * command, 4-byte rid, 2-byte error code) followed by a body. parseData copies and decodes the
 * header, reads an error reason when the code is positive, and for non-sync responses calls
 * parseBody. parseBody extracts the body string, GZIP-decoded when isCompress is set, and reports
 * it to the linked RequestCommand through onReceive or onError. Callbacks fire only if a request
 * was attached with setReqCommand before parsing.
 */
package com.yc.syncclient.network.protocal.common;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  Server 端响应数据解析类
 */
public class ResponseCommand extends Command {

    protected String TAG = ResponseCommand.class.getName();

    /** 错误码 */
    public int errorCode;

    /** 错误的原因 */
    public String errorReason;

    public Map<String, Object> mMapData;

    /** 请求命令 */
    protected RequestCommand reqCommand;

    public RequestCommand getReqCommand() {
        return reqCommand;
    }

    public void setReqCommand(RequestCommand reqCommand) {
        this.reqCommand = reqCommand;
    }

    /**
     * Package-private flags set by the constructors: isCompress selects GZIP decoding of the body,
     * and isSync skips the automatic parseBody call.
     */
    boolean isCompress = false;

    boolean isSync = false;

    protected Logger logger = Logger.getLogger(ResponseCommand.class);

    public boolean isErrorResult() {
        // Only positive codes count as errors here, while parseBody treats any non-zero code,
        // including a negative one, as an error.
        if (errorCode > 0) {
            return true;
        }
        return false;
    }

    public ResponseCommand() {

    }

    public ResponseCommand(boolean isCompress) {
        this.isCompress = isCompress;
    }

    public ResponseCommand(boolean isCompress, boolean isSync) {
        this.isCompress = isCompress;
        this.isSync = isSync;
    }

    /**
     * 数据构造
     *
     * @param data
     *            数据包
     */
    public ResponseCommand(byte[] data) {
        // Parses at once with both flags false and no request attached, so the body is read as
        // uncompressed and parseBody returns before any callback.
        this.data = data;
        parseData(data);
    }

    /**
     * 解析统一接口
     *
     * @param data
     *            数据包
     */
    public void parse(byte[] data) {
        this.data = data;
        parseData(data);
    }

    /**
     * 剥第一层包头的工作
     *
     * @param data
     *            数据包
     */
    protected void parseData(byte[] data) {
        // header is allocated before the size check, so a packet shorter than 13 bytes leaves a
        // zeroed header and no other field set.
        header = new byte[13];
        if (data.length < header.length) {
            logger.warn("data length wrong");
            return;
        }
        System.arraycopy(data, 0, header, 0, header.length);
        parseHeader();

        // length is the total taken from the header; a packet shorter than that is rejected, while
        // any bytes beyond it stay in body.
        if (length > data.length) {
            logger.warn("header len should not be larger than actual data length - header len:" + length + ", data len:" + data.length);
            return;
        }

        // 解析错误码
        byte[] eCode = new byte[2];
        // The error code occupies bytes 11 and 12, right after the 11 bytes parsed by parseHeader.
        System.arraycopy(data, 11, eCode, 0, eCode.length);
        errorCode = CommandUtil.byteArrayToInt(eCode);

        // 解析body

        body = new byte[data.length - 13];
        // The body is everything after the 13 header bytes: a 35-byte packet gives a 22-byte body.
        System.arraycopy(data, 13, body, 0, body.length);
        int startIndex = 0;
        // An error body starts with a 2-byte reason length and then that many bytes: 00 05
        // followed by 5 bytes yields a 5-byte reason.
        if (errorCode > 0 && body.length >= 2) {
            int len = getIntData(body, startIndex, 2);
            startIndex = startIndex + 2;

            if (len >= 0 && len <= body.length - startIndex) {
                errorReason = CommandUtil.getStringData(body, startIndex, len);
            } else {
                logger.warn("error reason length out of range - len:" + len + ", body len:" + body.length);
            }
        }
        try {
            // Sync responses skip the callback; the caller reads the result itself, for example
            // through getBody.
            if (!this.isSync) {
                parseBody();
            }
        } catch (Exception e) {
            // Exceptions thrown by the onReceive or onError callbacks are caught and printed here.
            e.printStackTrace();
        }

    }

    /**
     * 获取请求的原始数据
     *
     * @return body
     */
    public String getBody() {
        String jsonStr = null;
        if (!isCompress) {
            jsonStr = getResponseString();
        } else {
            jsonStr = getResponseZipString();
        }
        return jsonStr;
    }

    public void parseBody() {
        String jsonStr = getBody();
        // With no reqCommand yet (as from the byte-array constructor) there is no one to call back;
        // set it and call parseBody again.
        RequestCommand requestCommand = getReqCommand();
        if (requestCommand == null) {
            return;
        }
        // errorCode 0 with a null string, meaning a missing or out-of-range body, is reported as
        // onError with code 0.
        if (errorCode == 0) {
            if (jsonStr != null) {
                requestCommand.onReceive(jsonStr);
            } else {
                requestCommand.onError(errorCode, "empty value");
            }
        } else {
            // Negative codes also land here, but errorReason is parsed only for positive codes, so
            // for them it is null.
            requestCommand.onError(errorCode, errorReason);
        }
    }

    /**
     * 不需要解压缩的方法
     *
     * @return 字符串结果集
     */
    protected String getResponseString() {
        String respStr = null;
        int startIndex = 0;
        int len = 0;
        if (body == null || body.length < 4) {
            return null;
        }
        len = getIntData(body, startIndex, 4);
        startIndex = startIndex + 4;

        // Rejects a declared length larger than the bytes left: a 10-byte body with len 8 leaves
        // only 6 bytes after the prefix, so null is returned.
        if (len < 0 || len > body.length - startIndex) {
            logger.warn("body string length out of range - len:" + len + ", body len:" + body.length);
            return null;
        }
        respStr = CommandUtil.getStringData(body, startIndex, len);
        return respStr;
    }

    /**
     * 需要解压缩的方法
     *
     * @return 字符串结果集
     */
    protected String getResponseZipString() {
        String respStr = null;
        int startIndex = 0;
        int len = 0;
        if (body == null || body.length < 4) {
            return null;
        }
        len = getIntData(body, startIndex, 4);
        startIndex = startIndex + 4;

        if (len < 0 || len > body.length - startIndex) {
            logger.warn("body zip length out of range - len:" + len + ", body len:" + body.length);
            return null;
        }
        // Same framing as getResponseString, but the payload goes through
        // CommandUtil.getZipStringData.
        respStr = CommandUtil.getZipStringData(body, startIndex, len);
        return respStr;
    }

    /**
     * 解析头
     */
    protected void parseHeader() {
        int startIndex = 0;
        byte[] bLen = new byte[4];
        System.arraycopy(header, startIndex, bLen, 0, bLen.length);
        length = CommandUtil.byteArrayToInt(bLen);
        startIndex = startIndex + 4;

        // 版本始终放在第５个字节，在通信协议的定义中，前4个字节位协议的总长度
        byte versionByte = header[startIndex];
        // The mask maps the signed byte to 0 to 255, so a version byte of -1 reads as 255.
        version = 0xFF & versionByte;
        startIndex++;

        byte[] bCommand = new byte[2];
        System.arraycopy(header, startIndex, bCommand, 0, bCommand.length);
        command = CommandUtil.byteArrayToInt(bCommand);
        startIndex = startIndex + 2;

        byte[] bRid = new byte[4];
        System.arraycopy(header, startIndex, bRid, 0, bRid.length);
        rid = CommandUtil.byteArrayToInt(bRid);

    }

    protected void parseParam(final byte param) {
        // Takes the version from a single byte; the mask turns -128 into 128.
        version = 0xFF & param;
    }

}
