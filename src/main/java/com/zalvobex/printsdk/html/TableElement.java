package com.zalvobex.printsdk.html;

import android.graphics.Bitmap;

import com.zalvobex.printsdk.bitmap.BitmapEncoder;
import com.zalvobex.printsdk.bitmap.ByteTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A table element that renders all its rows into one bitmap through TableRenderer. The bitmap is
 * then encoded with BitmapEncoder and followed by CR LF. If rendering yields null, only a line
 * feed is emitted.
 */
public class TableElement extends HtmlStyle {
  public int scale =1;
  public int spacing =10;
  public List<RowElement> rows;


  public TableElement(){
    newLine=true;
    rows = new ArrayList<>();
  }

  public void addRow(RowElement row) {
    rows.add(row);
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    if (mode == 1) {
      // Mode 1 sets the inherited unitWidth to 13, and the value stays set for later calls. With
      // 32 characters per line, the table is rendered at width 416.
      unitWidth = 13; // 模式1使用更大的单元宽度
    }
    Bitmap bitmap = TableRenderer.renderTable(this, (int) (mLineWidth * unitWidth));
    if(bitmap==null){
      return EscPosCommands.LINE_FEED;
    }
    byte[] imageData = BitmapEncoder.encodeBitmap(bitmap, mode);
    return ByteTextUtils.concat(imageData,EscPosCommands.LINE_FEED);
  }
}
