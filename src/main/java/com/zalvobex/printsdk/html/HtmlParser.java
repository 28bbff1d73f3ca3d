/*
 * Turns an HTML string into an HtmlBean for printing, using Jsoup. parse builds the head from its
 * title tag, reads the body tag's own style, and then walks the body's child elements in document
 * order. hr, br, img and table tags become their own element types. Any other tag either is walked
 * recursively as a container or becomes a text or barcode element, and each result is appended to
 * the bean as it is met. Every element's styles and attributes pass through parseAttributes, which
 * writes the shared HtmlStyle fields and casts to the concrete subclass for type-specific keys.
 */
package com.zalvobex.printsdk.html;

import android.text.TextUtils;
import android.util.Log;

import com.zalvobex.printsdk.bitmap.BarcodeBitmaps;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.List;

/**
 * 用于解析html内容
 *
 */
public class HtmlParser {
    public static String TAG = "HtmlParser";
    /**
     * Fills one fresh bean in a fixed order: head, then body attributes, then children. If
     * anything in that chain throws, the message is logged and null is returned, so callers must
     * check for null.
     */
    public static HtmlBean parse(String html) {
        try {
            HtmlBean bean = new HtmlBean();
            // Jsoup builds head and body elements even for a bare fragment, so both lookups below
            // find an element.
            Document doc = Jsoup.parse(html);
            Element head = doc.head();
            bean.head = parseHead(head);
            Element body = doc.body();

            bean.body = parseBody(body);
            // Only child elements are visited, because children() returns elements only; text
            // placed directly in body outside any tag is not picked up.
            parseChildren(bean, body);

            return bean;
        } catch (Exception e) {
            Log.e(TAG,"解析失败： " + e.getMessage());
        }
        return null;
    }

    /**
     * Only title children of head are read. They all write into one HeadElement, so with several
     * titles the last one's text wins and their attributes accumulate.
     */
    private static HeadElement parseHead(Element head) {
        HeadElement hp = new HeadElement();
        List<Element> elements = head.children();
        for (int i = 0; i < elements.size(); i++) {
            Element o = elements.get(i);
            if(o.tagName().equalsIgnoreCase("title")) {
                hp.text = o.text();
                parseAttributes(hp, o);
            }
        }
        return hp;
    }

    /**
     * Keeps only the body tag's own style and attributes; its content is handled separately by
     * parseChildren.
     */
    private static BodyElement parseBody(Element body) {
        BodyElement bp = new BodyElement();
        parseAttributes(bp, body);
        return bp;
    }

    /**
     * Appends one element per printable tag, in the order met. Recursing into containers inline
     * keeps nested content in document order relative to its siblings.
     */
    private static void parseChildren(HtmlBean html, Element body) {
        List<Element> child = body.children();
        for(int i=0; i < child.size(); i++) {
            Element element = child.get(i);
            String tagName = element.tagName();

            if(tagName.equalsIgnoreCase("hr")) {
                HrElement hr = new HrElement();
                // For hr, parseAttributes also accepts the print-char and print-text style keys,
                // which need the HrElement cast.
                parseAttributes(hr, element);
                html.addElement(hr);
            } else if(tagName.equalsIgnoreCase("br")) {
                BrElement br = new BrElement();
                parseAttributes(br, element);
                html.addElement(br);
            } else if(tagName.equalsIgnoreCase("img")) {
                ImageElement ie = new ImageElement();
                ie.text = element.text();
                parseAttributes(ie, element);
                // Must come after parseAttributes, because path is only set there from the src
                // attribute.
                ie.bitmap  = BitmapLoader.loadBitmap(ie.path);
                html.addElement(ie);
            } else if(tagName.equalsIgnoreCase("table")) {
                TableElement te = new TableElement();
                parseAttributes(te, element);
                // Rows are read after the table's own attributes, so border and padding are
                // already set when rows are added.
                parseTableRows(te, element);
                html.addElement(te);
            } else {
                //可以跟table一样在内部循环解析
                if(element.children().size() > 1 || !element.select("table, img, hr").isEmpty()) {
                    //递归解析
                    parseChildren(html, element);
                    // This branch is reached for tags with more than one child element, or with a
                    // table, img or hr anywhere below. After such a container's content is
                    // flattened into the bean, a line break is marked.
                    html.markLineBreak();
                }  else {
                    //叶结点标签一定是文本类型

                    BarcodeElement pe = new BarcodeElement();
                    //处理特殊标签
                    if(tagName.startsWith("h")) {
                        // Any tag name starting with h gets bold and a new line. h1 maps to 48 and
                        // every other h tag to 12. These defaults are set before parseAttributes,
                        // so an inline font-size or font-weight style still overrides them.
                        pe.fontWeight = "bold";
                        if(tagName.equalsIgnoreCase("h1")) {
                            pe.fontSize = 48;
                        } else {
                            pe.fontSize = 12;
                        }
                        pe.newLine=true;
                    }
                    if(tagName.equals("p")) {
                        // p tags end with a line break but keep the default size and weight.
                        pe.newLine = true;
                    }
                    // text() gathers all descendant text, so a leaf with one nested inline child,
                    // such as a p holding a b, still prints its full text.
                    pe.text = element.text();
                    // Parsed after the text and before the bitmap branch, because the barcode and
                    // qrcode attributes set type and codeType that the branch below reads.
                    parseAttributes(pe, element);
                    // type is 1 after a barcode attribute and 2 after a qrcode attribute; any
                    // other value produces no bitmap and the element prints as text. For the
                    // one-dimensional case, barHeight 40 passes 120 and 40 as the last two
                    // arguments.
                    if(pe.type == 1) {
                        //一维码高度 乘数定死3倍
                        pe.bitmap = BarcodeBitmaps.createBarcode(pe.text, pe.codeType, pe.showText, pe.barHeight * 3, pe.barHeight);
                    } else if(pe.type == 2) {
                        // The QR path uses only the text and barHeight; codeType and showText are
                        // not passed.
                        pe.bitmap = BarcodeBitmaps.createQrCode(pe.text, pe.barHeight);
                    }
                    html.addElement(pe);
                }
            }
        }
    }

    /**
     * Accepts tr directly under table and tr one level inside tbody. Other children, such as
     * thead, tfoot or caption, are skipped, so their rows are not printed.
     */
    private static void parseTableRows(TableElement table, Element o) {
        List<Element> rows = o.children();
        //处理tr与tbody标签
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            String tagName = row.nodeName();
            if(tagName.equalsIgnoreCase("tr")) {
                RowElement r = new RowElement();
                parseAttributes(r, row);
                parseCells(r, row);
                table.addRow(r);
            } else if(tagName.equalsIgnoreCase("tbody")) {
                // tbody rows go into the same table, so rows before, inside and after a tbody keep
                // document order.
                parseTableBody(table, row);
            }
        }
    }

    /**
     * Handles the tr children of a tbody the same way as direct rows, without looking any deeper.
     */
    private static void parseTableBody(TableElement table, Element o) {
        List<Element> rows = o.children();
        //处理tbody内的tr标签
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            if(row.nodeName().equalsIgnoreCase("tr")) {
                RowElement r = new RowElement();
                parseAttributes(r, row);
                parseCells(r, row);
                table.addRow(r);
            }
        }
    }

    /**
     * Only td and th children become cells. A th starts bold before its attributes are parsed, so
     * a font-weight style on the th can still override it.
     */
    private static void parseCells(RowElement r, Element o) {
        List<Element> cells = o.children();
        for (int j = 0; j < cells.size(); j++) {
            Element element = cells.get(j);
            String tagName = element.tagName();
            if(tagName.equalsIgnoreCase("td")) {
                CellElement c = new CellElement();
                //处理文本
                c.text = element.text();
                parseAttributes(c, element);//处理属性
                r.addCell(c);
            } else if(tagName.equalsIgnoreCase("th")) {
                CellElement c = new CellElement();
                c.fontWeight = "bold";
                c.text = element.text();
                parseAttributes(c, element);//处理属性
                r.addCell(c);
            }
        }
    }

    /**
     * 解析元素属性
     */
    private static void parseAttributes(HtmlStyle po, Element element) {
        // Copies each recognised attribute and inline style into po. Keys shared by all HtmlStyle
        // types are set directly. Type-specific keys cast po to its subclass; when po is another
        // type, the ClassCastException is caught and logged, and that key is ignored.
        for (Attribute attr : element.attributes()) {
            if(attr.getKey().equalsIgnoreCase("style")) {
                String value = attr.getValue();
                // Declarations are split on semicolons and matched by substring, and the first
                // matching branch wins, so branch order matters. For example, barheight is
                // excluded from the height branch so that it reaches its own branch further down.
                String[] styles =  value.split(";");
                for (String style : styles) {
                    //处理边距
                    if(style.contains("margin-left")) {
                        // The value is the part after the first colon, with all spaces removed. A
                        // declaration without a colon is skipped.
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            // margin-left: 24px gives 24; a non-numeric value gives 0.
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
                    } else if(style.contains("height") && !style.contains("barheight")) {
                        String[] temp = style.split(":");
                        if(temp.length > 1) {
                            po.height = temp[1].replaceAll(" ", "");
                        }
                    }  else if(style.contains("print-char")) {
                        try {
                            // Only the first character of the value is kept, so print-char: =
                            // gives '='. An empty value makes charAt throw, which is caught and
                            // logged.
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((HrElement)po).printChar = temp[1].replaceAll(" ", "").charAt(0);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-char");
                        }
                    } else if(style.contains("print-text")) {
                        try {
                            // Unlike the other keys, spaces are kept here, so the printed label
                            // keeps its inner spaces as well as any space after the colon.
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((HrElement)po).text = temp[1];
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("barheight")) {
                        try {
                            // barheight: 40px gives 40, which parseChildren later passes to the
                            // barcode or QR bitmap builder.
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((BarcodeElement)po).barHeight = parseSize(temp[1].replaceAll(" ", ""));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("barhri")) {
                        try {
                            // Any value other than hidden, compared case-insensitively, turns
                            // showText on.
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((BarcodeElement)po).showText = !temp[1].replaceAll(" ", "").equalsIgnoreCase("hidden");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:print-text");
                        }
                    } else if(style.contains("padding")) {
                        try {
                            // Only TableElement accepts padding, which is stored as its spacing.
                            String[] temp = style.split(":");
                            if(temp.length > 1) {
                                ((TableElement)po).spacing = parseSize(temp[1].replaceAll(" ", ""));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "属性异常:padding");
                        }
                    }
                }
            } else if(attr.getKey().equalsIgnoreCase("src")) {
                // The src value is stored exactly as written, and only ImageElement accepts it.
                try {
                    ((ImageElement)po).path = attr.getValue();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:src");
                }
            } else if(attr.getKey().equalsIgnoreCase("barcode")) {
                // barcode sets type 1 and qrcode sets type 2, and both store the attribute value
                // as codeType. If both appear, the later attribute in iteration order wins.
                try {
                    ((BarcodeElement)po).type= 1;
                    ((BarcodeElement)po).codeType = attr.getValue();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:barcode");
                }
            } else if(attr.getKey().equalsIgnoreCase("qrcode")) {
                try {
                    ((BarcodeElement)po).type= 2;
                    ((BarcodeElement)po).codeType = attr.getValue();
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:qrcode");
                }
            } else if(attr.getKey().equalsIgnoreCase("border")) {
                // The border attribute becomes the table's scale; border="2" gives 2.
                try {
                    ((TableElement)po).scale = parseSize(attr.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:border");
                }
            } else if(attr.getKey().equalsIgnoreCase("rowspan")) {
                // rowspan and colspan apply only to CellElement, and non-numeric values become 0.
                try {
                    ((CellElement)po).rowSpan = parseSize(attr.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:rowspan");
                }
            }  else if(attr.getKey().equalsIgnoreCase("colspan")) {
                try {
                    ((CellElement)po).colSpan = parseSize(attr.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "属性异常:colspan");
                }
            } else if(attr.getKey().equalsIgnoreCase("align")) {
                // The align attribute writes the same field as the text-align style, so whichever
                // is processed later wins. Its value keeps any spaces.
                po.textAlign = attr.getValue();
            }   else if(attr.getKey().equalsIgnoreCase("width")) {
                po.width = attr.getValue().replaceAll(" ", "");
            } else if(attr.getKey().equalsIgnoreCase("height")) {
                po.height = attr.getValue().replaceAll(" ", "");
            }

        }
    }

    /**
     * Cuts a trailing px after removing spaces and parses the rest as an int. "12 px" gives 12,
     * while "1.5em" or an empty string gives 0. Only the last two characters are cut, so px must
     * be at the end.
     */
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
