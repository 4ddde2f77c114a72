/*
 * Builds a new SumCell for each line, passing the line text unchanged to setSum and returning it
 * as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;

class SumCellFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    SumCell sumCell = new SumCell();
    sumCell.setSum(readLine);
    return sumCell;
  }

}
