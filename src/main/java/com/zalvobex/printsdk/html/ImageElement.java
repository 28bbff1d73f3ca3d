/*
 * An image element. Only bitmap is printed; path and text appear only in toString.
 */
package com.zalvobex.printsdk.html;

import android.graphics.Bitmap;

import com.zalvobex.printsdk.bitmap.BitmapEncoder;
import com.zalvobex.printsdk.bitmap.ByteTextUtils;

public class ImageElement extends HtmlStyle {

  public Bitmap bitmap;

  public String text;
  public String path;
  public ImageElement(){
    newLine=true;
  }

  @Override
  public String toString() {
    return "IMG{" +
        "text='" + text + '\'' +
        ", path='" + path + '\'' +
        '}';
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    // The output order is alignment codes, encoded image, CR LF, then alignment reset to 0, so the
    // alignment ends with this element.
    byte[] bytes = getAlignCodes();

    bytes = ByteTextUtils.concat(bytes, BitmapEncoder.encodeBitmap(bitmap, mode));

    bytes = ByteTextUtils.concat(bytes, EscPosCommands.LINE_FEED);
    bytes = ByteTextUtils.concat(bytes, EscPosCommands.setAlignment(0));
    return bytes;
  }


}
