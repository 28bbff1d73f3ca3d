package com.zalvobex.printsdk.bean;

/**
 * 打印参数
 */
public class PrintParameters {
    /** 九针点阵（图片按8点输出） */
    public static final int PT_DOT9 = 0;
    /** 24针点阵 */
    public static final int PT_DOT24 = 1;

    public String taskid;
    /** 打印数据：byte[]、String、TableManage 或 Bitmap，由 ptype 决定 */
    public Object data;
    /** 0:指令 1:文本 2:自定义解析 3:表格 4:图片 100:仅连接 */
    public int ptype;
    /** 打印头类型，其他值按热敏处理 */
    public int printType;
    /** 纸张宽度、高度(mm) */
    public float paper_width;
    public float paper_height;
    /** 打印机型号，如 CFP-535W */
    public String printModel;
}
