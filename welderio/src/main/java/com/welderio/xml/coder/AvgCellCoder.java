/*
 * Rebuilds an average cell from text holding its sum and count, joined by that cell's own
 * separator.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

class AvgCellCoder extends AbstractCellCoder {

  @Override
  public HareCell decode(String dataValue) {
    AvgCell avgCell = new AvgCell();
    // split treats the separator as a regular expression, and text with no second part makes
    // reading values[1] throw.
    String[] values = dataValue.split(avgCell.getSeparated());
    avgCell.setSum(values[0]);
    avgCell.setCount(values[1]);
    return avgCell;
  }

}
