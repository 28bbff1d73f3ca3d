/*
 * Builds frames through PrintUtils.buildFrame and supplies the paper-length and form-feed
 * commands. The String overload picks the byte form by type, then passes the bytes to the byte[]
 * overload.
 */
package com.zalvobex.printsdk.core.bluetooth;

import com.zalvobex.printsdk.bitmap.ByteTextUtils;
import com.zalvobex.printsdk.html.EscPosCommands;
import com.zalvobex.printsdk.util.PrintUtils;

/**
 * 打印数据组帧与纸张指令
 */
public class CommandEncoder {
    /** ESC 指令 */
    public static final int TYPE_RAW = 2;
    /** 文本，按打印机的 GB18030 编码 */
    public static final int TYPE_TEXT = 3;
    /** 十六进制字符串，按其表示的字节发送 */
    public static final int TYPE_HEX = 4;

    public static byte[] encode(int type, byte[] data) {
        return PrintUtils.buildFrame(type, data);
    }

    public static byte[] encode(int type, String data) {
        // Every type other than TYPE_HEX, including TYPE_RAW, is encoded as GB18030 text.
        if (type != TYPE_HEX) {
            return encode(type, ByteTextUtils.toGb18030Bytes(data));
        }
        // Whitespace is stripped before the string is split into pairs, so "0a ff" becomes "0aff"
        // and gives the bytes 0x0A and (byte) 0xFF = -1. An odd trailing digit is dropped, since
        // "abc" yields one byte, 0xAB. A non-hex digit throws NumberFormatException.
        String hex = data.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return encode(type, bytes);
    }

    /** 纸张高度(mm) */
    public static byte[] paperHeightCommand(float heightMm) {
        return EscPosCommands.setPageLength(heightMm);
    }

    /** 换纸 */
    public static byte[] feedCommand() {
        return EscPosCommands.formFeed();
    }
}
