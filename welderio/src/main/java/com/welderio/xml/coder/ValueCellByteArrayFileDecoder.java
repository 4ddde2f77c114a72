/*
 * Builds a new ValueCellByteArray for each line, passing the line text unchanged to its setValue
 * and returning it as a HareCell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;

class ValueCellByteArrayFileDecoder extends HareCellFileDecoder {

  @Override
  public HareCell getHareCellInstance(String readLine) {
    ValueCellByteArray cellByteArray = new ValueCellByteArray();
    cellByteArray.setValue(readLine);
    return cellByteArray;
  }

}
