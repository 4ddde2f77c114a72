/*
 * Puts the whole text unchanged into a new number value cell through its setter; nothing is
 * converted here.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;

class ValueCellNumberCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    ValueCellNumber valueCellNumber = new ValueCellNumber();
    valueCellNumber.setValue(dataValue);
    return valueCellNumber;
  }

}
