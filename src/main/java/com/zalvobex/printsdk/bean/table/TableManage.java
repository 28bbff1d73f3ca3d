/*
 * Holds a printable table: title cells, a header row, body rows, a footer row, a top margin, and
 * flags for page numbers and repeating the header on each page. Every list starts empty rather
 * than null, and the getters return the live lists.
 */
package com.zalvobex.printsdk.bean.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格打印数据：标题、表头、表格内容、表脚
 */
public class TableManage {
    private List<TextStyle> title = new ArrayList<>();
    private List<TextStyle> tableHead = new ArrayList<>();
    /**
     * Each inner list is one row of cells. Nothing here checks that rows have equal length.
     */
    private List<List<TextStyle>> content = new ArrayList<>();
    private List<TextStyle> tableFoot = new ArrayList<>();
    private int top;// 顶部边距
    private boolean printPageNumber;// 是否打印页码
    private boolean autoPrintHead;// 分页时每页是否打印表头

    public List<TextStyle> getTitle() {
        return title;
    }

    /**
     * The setters store the given reference as is. After setTitle(Collections.singletonList(...)),
     * as in the example, adding through getTitle() throws UnsupportedOperationException, and after
     * a null argument it throws NullPointerException.
     */
    public void setTitle(List<TextStyle> title) {
        this.title = title;
    }

    public List<TextStyle> getTableHead() {
        return tableHead;
    }

    public void setTableHead(List<TextStyle> tableHead) {
        this.tableHead = tableHead;
    }

    public List<List<TextStyle>> getContent() {
        return content;
    }

    public void setContent(List<List<TextStyle>> content) {
        this.content = content;
    }

    public List<TextStyle> getTableFoot() {
        return tableFoot;
    }

    public void setTableFoot(List<TextStyle> tableFoot) {
        this.tableFoot = tableFoot;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isPrintPageNumber() {
        return printPageNumber;
    }

    public void setPrintPageNumber(boolean printPageNumber) {
        this.printPageNumber = printPageNumber;
    }

    public boolean isAutoPrintHead() {
        return autoPrintHead;
    }

    public void setAutoPrintHead(boolean autoPrintHead) {
        this.autoPrintHead = autoPrintHead;
    }
}
