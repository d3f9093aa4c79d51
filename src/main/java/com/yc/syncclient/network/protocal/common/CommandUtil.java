/*
 * Byte helpers for protocol frames. They read and write integers of any byte width in big-endian
 * order and cut UTF-8 strings out of a byte array. Gzip slices are handed to Command.getTLV3Data
 * for decoding.
 */
package com.yc.syncclient.network.protocal.common;

import java.nio.charset.StandardCharsets;

/**
 * 协议数据的字节工具类，整数按网络字节序（高位在前）读写
 */
public class CommandUtil
{

    /**
     * 把整数写成len个字节，高位在前
     */
    public static byte[] intToByteArray(final int value, final int len)
    {
        byte[] bytes = getDefaultByte(len);
        for (int i = 0; i < len; i++)
        {
            // Byte i takes the bits that are (len-1-i) bytes up. For value 0x0102 and len 2, i=0
            // gives 0x01 and i=1 gives 0x02. With len 2, higher bytes are dropped, so 0x010203 is
            // written as 0x02 0x03.
            bytes[i] = (byte) (value >>> (8 * (len - 1 - i)));
        }
        return bytes;
    }

    /**
     * 把高位在前的字节读成整数，每个字节按0..255计
     */
    public static int byteArrayToInt(final byte[] bytes)
    {
        int value = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            // The 0xFF mask stops sign extension, so {0x00, 0xFF} reads as 255, not -1. With more
            // than four bytes, the earliest ones are shifted out.
            value = (value << 8) | (0xFF & bytes[i]);
        }
        return value;
    }

    public static byte[] getDefaultByte(final int len)
    {
        return new byte[len];
    }

    /**
     * 取出一段UTF-8字符串
     */
    public static String getStringData(final byte[] data, final int start, final int len)
    {
        // start and len count bytes, not characters.
        return new String(data, start, len, StandardCharsets.UTF_8);
    }

    /**
     * 取出一段gzip数据并解压成字符串
     */
    public static String getZipStringData(final byte[] data, final int start, final int len)
    {
        return Command.getTLV3Data(data, start, len);
    }
}
