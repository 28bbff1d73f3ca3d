/*
 * A single-method callback that receives a job's state, task id and message.
 */
package com.zalvobex.printsdk.bean;

/**
 * 打印结果回调
 */
public interface PrintCallback {
    void printResult(int state, String taskid, String msg);
}
