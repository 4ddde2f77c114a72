/*
 * Rebuilds a count cell by passing the whole line, unsplit and unparsed, to its count setter.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

class CountCellFileDecoder extends HareCellFileDecoder {


	@Override
	public HareCell getHareCellInstance(String readLine) {
		CountCell countCell = new CountCell();
		countCell.setCount(readLine);
		return countCell;
	}

}
