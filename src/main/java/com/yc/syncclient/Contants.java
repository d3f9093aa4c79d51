package com.yc.syncclient;

/**
 * 客户端的全局设置，请求前由调用者赋值
 */
public class Contants
{

    /** 每个请求都带上它的channel和token */
    public static SyncClient syncClient;
}
