/*
 * Puts the whole text unchanged into a new sum cell through its setter; no parsing is done here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;

class SumCellCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    SumCell sumCell = new SumCell();
    sumCell.setSum(dataValue);
    return sumCell;
  }

}
