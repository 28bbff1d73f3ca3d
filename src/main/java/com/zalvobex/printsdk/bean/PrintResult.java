/*
 * A mutable holder that BluetoothPrintHandler unpacks into printResult arguments.
 */
package com.zalvobex.printsdk.bean;

/**
 * 一个打印任务的结果
 */
public class PrintResult {
    public String taskId;
    public int state;
    public String msg;
}
