/*
 * A table row that holds its cells in insertion order. buildPadBytes returns null, so the row's
 * cells are used through TableElement's rows rather than printed directly.
 */
package com.zalvobex.printsdk.html;

import java.util.ArrayList;
import java.util.List;

public class RowElement extends HtmlStyle {
  public List<CellElement> cells;

  public RowElement() {
    cells = new ArrayList<>();
  }

  public void addCell(CellElement cell) {
    cells.add(cell);
  }

  @Override
  byte[] buildPadBytes(int mode, int mLineWidth) {
    return null;
  }
}
