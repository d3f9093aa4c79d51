/*
 * Collects the client protocol constants: status codes for a request's progress or failure, and
 * the server domain and port as non-final statics that any code can reassign at runtime.
 */
package com.yc.syncclient.network.protocal;

/** 这个类定义了Protocal协议需要的常量 */
public class ProtocalClientConstant {
    /** 错误码的定义 */
    public interface RequestCode {
        public static final int SYS_ERROR = -1; // 系统错误，一般是应用或系统配置错误
        public static final int EMPTY_MESSAGE = 0; // 空消息

        public static final int CONNECTION_FAILD = 101; // 连接失败
        public static final int UNSENT = 102; // 未发送，放入了发送队列
        public static final int WRITING = 103; // writing
        public static final int ROUTEING = 104; // 获取Server地址中
        public static final int RESPONDED = 105; // 收到了响应包
        public static final int FINISHED = 106; // 完成
        public static final int TIME_OUT = 107; // 超时了

        public static final int SERVER_ERROR = 500;// 服务器返回了错误的信息
    }

    public static String SERVER_DOMAIN = "";

    /**
     * -1 is not a valid TCP port, so it marks the port as unset until something assigns it.
     */
    public static int SERVER_PORT = -1;

}
