/*
 * A body marker element that yields an empty byte array, so HtmlBean adds nothing to the output
 * for it.
 */
package com.zalvobex.printsdk.html;

public class BodyElement extends HtmlStyle {
  @Override
  public String toString() {
    return "Body{}";
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    return new byte[0];
  }

}
