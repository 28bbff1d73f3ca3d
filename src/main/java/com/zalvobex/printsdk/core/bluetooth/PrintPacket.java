/*
 * A type byte plus its data, which is read as a String for READ_DATA.
 */
package com.zalvobex.printsdk.core.bluetooth;

/**
 * 打印机发来的数据包：类型 + 数据
 */
public class PrintPacket {
    public byte type;
    public byte[] data;
}
