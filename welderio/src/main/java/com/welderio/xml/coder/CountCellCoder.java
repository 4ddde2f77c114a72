/*
 * Puts the whole text unchanged into a new count cell through its setter; no parsing is done here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

class CountCellCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    CountCell countCell = new CountCell();
    countCell.setCount(dataValue);
    return countCell;
  }
}
