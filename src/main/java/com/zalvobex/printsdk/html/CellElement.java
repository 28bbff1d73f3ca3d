/*
 * Table cell data with span counts. Cells default to centered text at font size 24, and
 * buildPadBytes returns no bytes for them.
 */
package com.zalvobex.printsdk.html;

public class CellElement extends HtmlStyle {
  public int colSpan = 1;
  public int rowSpan = 1;
  public String text;
  public CellElement(){
    textAlign = "center";
    fontSize=24;
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    return new byte[0];
  }
}
