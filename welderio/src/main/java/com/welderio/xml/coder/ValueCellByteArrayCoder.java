/*
 * Puts the whole text unchanged into a new byte-array value cell through its string setter;
 * nothing is converted here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;

class ValueCellByteArrayCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
	  ValueCellByteArray valueCellByteArray = new ValueCellByteArray();
	  valueCellByteArray.setValue(dataValue);
    return valueCellByteArray;
  }

}
