/*
 * Puts the whole text unchanged into a new max cell through its setter; no parsing is done here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;

class MaxCellCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    MaxCell maxCell = new MaxCell();
    maxCell.setMax(dataValue);
    return maxCell;
  }

}
