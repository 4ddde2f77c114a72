/*
 * Puts the whole text unchanged into a new min cell through its setter; no parsing is done here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;

class MinCellCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    MinCell minCell = new MinCell();
    minCell.setMin(dataValue);
    return minCell;
  }

}
