/*
 * Rebuilds an average cell from one line holding sum and count joined by the cell's separator.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

class AvgCellFileDecoder extends HareCellFileDecoder {

	@Override
	public HareCell getHareCellInstance(String readLine) {
		AvgCell avgHareCell = new AvgCell();
		// sum and count are joined by the cell's separator
		String[] dataValue = readLine.split(avgHareCell.getSeparated());
		// The split is by regex and the line must contain the separator, or index 1 is missing.
		avgHareCell.setSum(dataValue[0]);
		avgHareCell.setCount(dataValue[1]);
		return avgHareCell;
	}

}
