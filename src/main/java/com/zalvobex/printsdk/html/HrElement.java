/*
 * A horizontal-rule element that pads text with printChar, or fills a whole line with printChar
 * when there is no text, then passes the result to formatText.
 */
package com.zalvobex.printsdk.html;

import android.text.TextUtils;

public class HrElement extends HtmlStyle {
  public String text;
  public char printChar = '-';



  public HrElement(){
    newLine=true;
  }

  @Override
  public String toString() {
    return "HR{" +
        "text='" + text + '\'' +
        ", printChar=" + printChar +
        '}';
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {

    // Font sizes that are not multiples of 12 are forced to 12 and stored back in the element.
    if (this.fontSize % 12 != 0) {
      this.fontSize = 12;
    }
    // 48号字时每行可容纳的字符数减半
    int lineChars = mLineWidth;
    if(this.fontSize== 48){
      lineChars = mLineWidth/2;
    }


    // Adds rest/2 printChar characters to each side. For lineChars 32 and text "END", rest is 29,
    // so 14 dashes go on each side. text is overwritten in place.
    if (!TextUtils.isEmpty(this.text)) {
      int len = text.getBytes().length;
      int rest = lineChars - len;
      for (int i = 0; i < rest / 2; i++) {
        this.text = printChar + text + printChar;
      }
    } else {
      // With no text, the line becomes lineChars copies of printChar.
      this.text = "";
      for (int i = 0; i < lineChars; i++) {
        this.text = printChar + text;
      }
    }
    return formatText(this.text, mode, mLineWidth);
  }


}
