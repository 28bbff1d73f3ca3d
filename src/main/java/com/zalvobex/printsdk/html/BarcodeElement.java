/*
 * A barcode element from parsed HTML that prints either as formatted text or as a raster image.
 * When type is 0, only the text goes through the inherited formatText. Any other type encodes
 * bitmap through BitmapEncoder, wrapped in this element's alignment codes and followed by a line
 * feed.
 */
package com.zalvobex.printsdk.html;

import android.graphics.Bitmap;

import com.zalvobex.printsdk.bitmap.BitmapEncoder;
import com.zalvobex.printsdk.bitmap.ByteTextUtils;

public class BarcodeElement extends HtmlStyle {
   public String text;
  public int type; //0：文字，其他按图片输出
  public int barHeight = 90;//页面元素高度
  public boolean showText = true;


    public Bitmap bitmap;
    public String codeType;

  @Override
  public String toString() {
    return "Barcode{" +
        "text='" + text + '\'' +
        ", type=" + type +
        ", codeType='" + codeType + '\'' +
        '}';
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    // Type 0 ignores bitmap and codeType entirely.
    if (type == 0) {
      return formatText(text, mode, mLineWidth);
    }
    byte[] bytes = getAlignCodes();

    bytes = ByteTextUtils.concat(bytes, BitmapEncoder.encodeBitmap(bitmap, mode));

    bytes = ByteTextUtils.concat(bytes, EscPosCommands.LINE_FEED);
    // Alignment is reset to 0 after the image, so this element's alignment does not carry over
    // into the elements printed after it.
    bytes = ByteTextUtils.concat(bytes, EscPosCommands.setAlignment(0));
    return bytes;
  }
}
