/*
 * Puts the whole text unchanged into a new string value cell through its setter; nothing is
 * converted here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

class ValueCellStringCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
	  ValueCellString valueCellString = new ValueCellString();
	  valueCellString.setValue(dataValue);
    return valueCellString;
  }

}
