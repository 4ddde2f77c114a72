/*
 * Builds a new ValueCellNumber for each line, passing the line text unchanged to its setValue and
 * returning it as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;

class ValueCellNumberFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    ValueCellNumber cellNumber = new ValueCellNumber();
    cellNumber.setValue(readLine);
    return cellNumber;
  }

}
