/*
 * Builds a new MinCell for each line, passing the line text unchanged to setMin and returning it
 * as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;

class MinCellFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    MinCell minCell = new MinCell();
    minCell.setMin(readLine);
    return minCell;
  }

}
