/*
 * Builds a new MaxCell for each line, passing the line text unchanged to setMax and returning it
 * as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;

class MaxCellFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    MaxCell maxCell = new MaxCell();
    maxCell.setMax(readLine);
    return maxCell;
  }

}
