/*
 * Common base for coders that rebuild a cell from its text form.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;

abstract class AbstractCellCoder {
  
  public abstract HareCell decode(String dataValue);
}
