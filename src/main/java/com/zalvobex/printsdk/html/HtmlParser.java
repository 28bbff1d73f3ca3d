package com.zalvobex.printsdk.html;

import android.text.TextUtils;
import android.util.Log;

import com.zalvobex.printsdk.bitmap.BarcodeBitmaps;

import org.a.c.a;
import org.a.c.v;

import java.util.List;

/**
 * 用于解析html内容
 *
 */
public class HtmlParser {
    public static String TAG = "HtmlParser";
    public static HtmlBean parse(String html) {
        try {
            HtmlBean bean = new HtmlBean();
            org.a.c.q doc = org.a.h.a(html);
            v head = doc.B();
            bean.head = parseHead(head);
            v body = doc.C();

            bean.body = parseBody(body);
            parseChildren(bean, body);

            return bean;
        } catch (Exception e) {
            Log.e(TAG,"解析失败： " + e.getMessage());
        }
        return null;
    }

    private static HeadElement parseHead(v head) {
        HeadElement hp = new HeadElement();
        List<v> elements = head.S();
        for (int i = 0; i < elements.size(); i++) {
            v o = elements.get(i);
            if(o.a().equalsIgnoreCase("title")) {
                hp.text = o.ae();
                parseAttributes(hp, o);
            }
        }
        return hp;
    }

    private static BodyElement parseBody(v body) {
        BodyElement bp = new BodyElement();
        parseChildren(bp, body);
        return bp;
    }

    private static void parseChildren(HtmlBean html, v body) {
        List<v> child = body.S();
        for(int i=0; i < child.size(); i++) {
            v element = child.get(i);
            String tagName = element.a();

            if(tagName.equalsIgnoreCase("hr")) {
                HrElement hr = new HrElement();
                parseAttributes(hr, element);
                html.addElement(hr);
            } else if(tagName.equalsIgnoreCase("br")) {
                BrElement br = new BrElement();
                parseAttributes(br, element);
                html.addElement(br);
            } else if(tagName.equalsIgnoreCase("img")) {
                ImageElement ie = new ImageElement();
                ie.text = element.ae();
                parseAttributes(ie, element);
                ie.bitmap  = BitmapLoader.loadBitmap(ie.path);
                html.addElement(ie);
            } else if(tagName.equalsIgnoreCase("table")) {
                TableElement te = new TableElement();
                parseAttributes(te, element);
                parseTableRows(te, element);
                html.addElement(te);
            } else {
                //可以跟table一样在内部循环解析
                if(element.S().size() > 1) {
                    //递归解析
                    parseChildren(html, element);
                    html.markLineBreak();
                }  else {
                    //叶结点标签一定是文本类型

                    BarcodeElement pe = new BarcodeElement();
                    //处理特殊标签
                    if(tagName.startsWith("h")) {
                        pe.fontWeight = "bold";
                        if(tagName.equalsIgnoreCase("h1")) {
                            pe.fontSize = 48;
                        } else {
                            pe.fontSize = 12;
                        }
                        pe.newLine=true;
                    }
                    if(tagName.equals("p")) {
                        pe.newLine = true;
                    }
                    pe.text = element.ae();
                    parseAttributes(pe, element);
                    if(pe.type == 1) {
                        //一维码高度 乘数定死3倍
                        pe.bitmap = BarcodeBitmaps.createBarcode(pe.text, pe.codeType, pe.showText, pe.height2 * 3, pe.height2);
                    } else if(pe.type == 2) {
                        pe.bitmap = BarcodeBitmaps.createQrCode(pe.text, pe.height2);
                    }
                    html.addElement(pe);
                }
            }
        }
    }

    private static void parseTableRows(TableElement table, v o) {
        List<v> rows = o.S();
        //处理tr与tbody标签
        for (int i = 0; i < rows.size(); i++) {
            v row = rows.get(i);
            String tagName = row.L();
            if(tagName.equalsIgnoreCase("tr")) {
                RowElement r = new RowElement();
                parseAttributes(r, row);
                parseCells(r, row);
                table.addRow(r);
            } else if(tagName.equalsIgnoreCase("tbody")) {
                parseTableBody(table, row);
            }
        }
    }

    private static void parseTableBody(TableElement table, v o) {
        List<v> rows = o.S();
        //处理tbody内的tr标签
        for (int i = 0; i < rows.size(); i++) {
            v row = rows.get(i);
            if(row.L().equalsIgnoreCase("tr")) {
                RowElement r = new RowElement();
                parseAttributes(r, row);
                parseCells(r, row);
                table.addRow(r);
            }
        }
    }

    private static void parseCells(RowElement r, v o) {
        List<v> cells = o.S();
        for (int j = 0; j < cells.size(); j++) {
            v element = cells.get(j);
            String tagName = element.a();
            if(tagName.equalsIgnoreCase("td")) {
                CellElement c = new CellElement();
                //处理文本
                c.text = element.ae();
                parseAttributes(c, element);//处理属性
                r.addCell(c);
            } else if(tagName.equalsIgnoreCase("th")) {
                CellElement c = new CellElement();
                c.fontWeight = "bold";
                c.text = element.ae();
                parseAttributes(c, element);//处理属性
                r.addCell(c);
            }
        }
    }

    /**
     * 解析元素属性
     */
    private static void parseAttributes(HtmlStyle po, v element) {
        for (a attr : element.d()) {
            if(attr.a().equalsIgnoreCase("style")) {
                String value = attr.b();
                String[] styles =  value.split(";");
                for (String style : styles) {
                    //处理边距
                    if(style.contains("margin-left")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.marginLeft = parseSize(temp[1].replaceAll(" ", ""));
                        }
                    } else if(style.contains("text-align")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.textAlign = temp[1].replaceAll(" ", "");
                        }
                    } else if(style.contains("display")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.display = temp[1].replaceAll(" ", "");
                        }
                    } else  if(style.contains("visibility")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.visibility = temp[1].replaceAll(" ", "");
                        }
                    }
                    //处理段落加粗问题
                    else if(style.contains("font-weight")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.fontWeight = temp[1].replaceAll(" ", "");
                        }
                    }  else if(style.contains("font-size")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.fontSize = parseSize(temp[1].replaceAll(" ", ""));
                        }
                    }
                    //分别处理标签属性
                    else if(style.contains("width")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.width = temp[1].replaceAll(" ", "");
                        }
                    } else if(style.contains("height")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.height = temp[1].replaceAll(" ", "");
                        }
                    }  else if(style.contains("print-char")) {
                        try {
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((HrElement)po).printChar = temp[1].replaceAll(" ", "").charAt(0);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-char");
                        }
                    } else if(style.contains("print-text")) {
                        try {
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((HrElement)po).text = temp[1];
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("barheight")) {
                        try {
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((BarcodeElement)po).height2 = parseSize(temp[1].replaceAll(" ", ""));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("barhri")) {
                        try {
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((BarcodeElement)po).showText = !temp[1].replaceAll(" ", "").equalsIgnoreCase("hidden");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("padding")) {
                        try {
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((TableElement)po).spacing = parseSize(temp[1].replaceAll(" ", ""));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:padding");
                        }
                    }
                }
            } else if(attr.a().equalsIgnoreCase("src")) {
                try {
                    ((ImageElement)po).path = attr.b();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:src");
                }
            } else if(attr.a().equalsIgnoreCase("barcode")) {
                try {
                    ((BarcodeElement)po).type= 1;
                    ((BarcodeElement)po).codeType = attr.b();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:barcode");
                }
            } else if(attr.a().equalsIgnoreCase("qrcode")) {
                try {
                    ((BarcodeElement)po).type= 2;
                    ((BarcodeElement)po).codeType = attr.b();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:qrcode");
                }
            } else if(attr.a().equalsIgnoreCase("border")) {
                try {
                    ((TableElement)po).scale = parseSize(attr.b());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:border");
                }
            } else if(attr.a().equalsIgnoreCase("rowspan")) {
                try {
                    ((CellElement)po).rowSpan = parseSize(attr.b());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:rowspan");
                }
            }  else if(attr.a().equalsIgnoreCase("colspan")) {
                try {
                    ((CellElement)po).colSpan = parseSize(attr.b());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:colspan");
                }
            } else if(attr.a().equalsIgnoreCase("align")) {
                po.textAlign = attr.b();
            }   else if(attr.a().equalsIgnoreCase("width")) {
                po.width = attr.b().replaceAll(" ", "");
            } else if(attr.a().equalsIgnoreCase("height")) {
                po.height = attr.b().replaceAll(" ", "");
            }

        }
    }

    private static int parseSize(String value) {
        if(TextUtils.isEmpty(value)) return 0;
        if(value.contains("px")) {
            value = value.replaceAll(" ", "");
            value = value.substring(0, value.length() - 2);
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
