/*
 * Rebuilds an AvgCell from one text line, taking the sum from the first field and the count from
 * the second.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

class AvgCellDecoder extends HareCellDecoder {

    @Override
    public HareCell decode(String dataLine) {
        AvgCell avgCell = new AvgCell();
        // A line without the separator yields one field, so reading index 1 throws.
        String[] dataValue = dataLine.split(avgCell.getSeparated(), -1);
        avgCell.setSum(dataValue[0]);
        avgCell.setCount(dataValue[1]);
        return avgCell;
    }
}
