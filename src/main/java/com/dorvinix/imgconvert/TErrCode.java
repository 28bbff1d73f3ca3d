/*
 * Keeps the last error code and message in static fields shared by the whole process. Setters
 * overwrite them and getters read them back. Until something sets them, both hold the
 * unknown-error values.
 */
package com.dorvinix.imgconvert;

public final class TErrCode {
    public static final int ER_PIC_FORMAT = 0x4001; //图片格式错误
    public static final int ER_PIC_NOT_EXISTS = 0x4002; //图片未找到
    public static final int ER_PIC_MAKE_FAIL = 0x4003; //图片生成失败
    public static final int ER_UNKOWN = 0XFFFF; //未知错误

    private static String message = "未知错误";
    private static int lastErrorCode = ER_UNKOWN; //最后执行函数，的错误码


    public static void setMessage(String msg) {message = msg;}

    public static String getMessage() {return message;}
    public static int jmGetLastErrorCode() {return lastErrorCode;}
    public static void setLastErrorCode(int lastCode) {lastErrorCode = lastCode;}
}
