/*
 * Holds a parsed document: an optional head and body plus an ordered list of elements. toBytes
 * looks up the characters per line for the printer model. It then concatenates the body's bytes
 * and each element's bytes in insertion order, passing the same mode and line width to every
 * element.
 */
package com.zalvobex.printsdk.html;

import com.zalvobex.printsdk.bitmap.ByteTextUtils;

import java.util.ArrayList;

public class HtmlBean {
  public HeadElement head;
  public BodyElement body;
  public ArrayList<HtmlStyle> htmlStyles = new ArrayList<>();


  public void addElement(HtmlStyle element) {
    htmlStyles.add(element);
  }

  public void markLineBreak() {
    // Flags the most recently added element. On an empty list, get(-1) throws
    // IndexOutOfBoundsException.
    htmlStyles.get(htmlStyles.size() - 1).newLine = true;
  }

  public byte[] toBytes(int mode, String printModel) {
    int mLineWidth = PrinterModelTable.getCharsPerLine(printModel);

    byte[] result = new byte[0];
    // The head is deliberately left out of the output.
    if (head != null){
      // head 不参与输出
    }
    if (body != null) {
      result = ByteTextUtils.concat(result, body.buildPadBytes(mode, mLineWidth));
    }

    if (htmlStyles != null && htmlStyles.size() > 0) {
      for (HtmlStyle htmlStyle : htmlStyles) {
        // Element order in the list is print order.
        result = ByteTextUtils.concat(result, htmlStyle.buildPadBytes(mode, mLineWidth));
      }
    }
    return result;
  }


  @Override
  public String toString() {
    return "HtmlBean{" +
        "head=" + head +
        ", body=" + body +
        ", htmlStyles=" + htmlStyles +
        '}';
  }
}
