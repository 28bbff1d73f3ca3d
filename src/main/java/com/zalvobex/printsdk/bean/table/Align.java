/*
 * Horizontal placement of text within its space: left, centre or right.
 */
package com.zalvobex.printsdk.bean.table;

/**
 * 文本对齐方式
 */
public enum Align {
    LEFT, CENTER, RIGHT
}
