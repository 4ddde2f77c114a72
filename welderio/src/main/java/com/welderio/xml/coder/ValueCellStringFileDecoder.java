/*
 * Builds a new ValueCellString for each line, passing the line text unchanged to its setValue and
 * returning it as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

class ValueCellStringFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    ValueCellString cellString = new ValueCellString();
    cellString.setValue(readLine);
    return cellString;
  }

}
