/*
 * Keeps one process-wide status code in a static field and turns it into a Chinese message: codes
 * 100 to 104 cover the Bluetooth address, pairing, connection and socket reads and writes, 200 to
 * 203 the printer check reply and printer type, and 300 to 302 loading, decoding and converting
 * images.
 */
package com.zalvobex.printsdk.bitmap;

/**
 * 描述: 状态
 */
public final class PrintStatus {

	static final int DEFAULT_STATUS = 0xFFFF;
	
	static final int STATUS_100 = 100;
	static final int STATUS_101 = 101;
	static final int STATUS_102 = 102;
	static final int STATUS_103 = 103;
	static final int STATUS_104 = 104;
	
	static final int STATUS_200 = 200;
	static final int STATUS_201 = 201;
	static final int STATUS_202 = 202;
	static final int STATUS_203 = 203;
	
	static final int STATUS_300 = 300;
	static final int STATUS_301 = 301;
	static final int STATUS_302 = 302;
	
	/**
	 * Starts at DEFAULT_STATUS, which no case maps, so a fresh status gives an empty message; only
	 * code in this package can change it through setStatus.
	 */
	private static int status = DEFAULT_STATUS;

	private static final String MESSAGE_1 = "蓝牙设备地址为空";
	private static final String MESSAGE_2 = "蓝牙设备配对失败";
	private static final String MESSAGE_3 = "蓝牙设备连接失败";
	private static final String MESSAGE_4 = "蓝牙socket写失败";
	private static final String MESSAGE_5 = "蓝牙socket读失败";
	
	private static final String MESSAGE_6 = "打印机校验应答包返回长度有误";
	private static final String MESSAGE_7 = "打印机校验不通过";
	private static final String MESSAGE_8 = "打印机校验等待应答包超时";
	private static final String MESSAGE_9 = "打印机类型获取有误";
	
	private static final String MESSAGE_10 = "本地图片不存在";
	private static final String MESSAGE_11 = "图片解码失败";
	private static final String MESSAGE_12 = "图片转换打印指令失败";
	

    public static int getStatus() {
        return status;
    }

    public static String getStatusMessage() {
    	String message = "";
    	// Codes map by case, not by constant number: 101 gives the connection failure text and 102
    	// the pairing failure text, and any unlisted code leaves the message empty.
    	switch(status){
    	case STATUS_100: message = MESSAGE_1;break;
    	case STATUS_101: message = MESSAGE_3;break;
    	case STATUS_102: message = MESSAGE_2;break;
    	case STATUS_103: message = MESSAGE_4;break;
    	case STATUS_104: message = MESSAGE_5;break;
    	
    	case STATUS_200: message = MESSAGE_6;break;
    	case STATUS_201: message = MESSAGE_7;break;
    	case STATUS_202: message = MESSAGE_8;break;
    	case STATUS_203: message = MESSAGE_9;break;
    	
    	case STATUS_300: message = MESSAGE_10;break;
    	case STATUS_301: message = MESSAGE_11;break;
    	case STATUS_302: message = MESSAGE_12;break;
    	}
    	return message;
    }
    
    /**
     * 功能  设置当前状态
     *
     * @param statusCode 状态码
     */
    static void setStatus(int statusCode) {
        status = statusCode;
    }
}
