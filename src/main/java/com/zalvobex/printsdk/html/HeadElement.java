/*
 * A head element that prints its text through formatText, or nothing when the text is null or
 * empty. HtmlBean skips its own head field when building bytes.
 */
package com.zalvobex.printsdk.html;

import android.text.TextUtils;

public class HeadElement extends HtmlStyle {
  public String text;

  public HeadElement(){
    newLine=true;
  }
  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    if (TextUtils.isEmpty(text)) {
      return new byte[0];
    }
    return formatText(this.text,mode,mLineWidth);
  }


}
