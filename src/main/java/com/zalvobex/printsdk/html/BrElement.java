/*
 * A line-break element: it flags itself as ending a line and emits only a CR LF pair.
 */
package com.zalvobex.printsdk.html;

public class BrElement extends HtmlStyle {
  public BrElement(){
    newLine=true;
  }

  @Override
  public String toString() {
    return "BR{" +
        '}';
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    return EscPosCommands.LINE_FEED;
  }

}
