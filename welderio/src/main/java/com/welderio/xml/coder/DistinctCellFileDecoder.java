/*
 * Rebuilds a distinct cell from a bracketed, comma-and-space separated list of values.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DistinctCellFileDecoder extends HareCellFileDecoder {
		
	@Override
	public HareCell getHareCellInstance(String readLine) {
		
		DistinctCell distinctCell = new DistinctCell();
		List<String> distinctValues = new ArrayList<String>();
		// Removes every bracket, including any inside values, e.g. "[a, b]" gives "a, b" and then
		// the values a and b.
		readLine = readLine.replace("[", "").replace("]","");
		// "[]" is a cell without values, not one empty value
		if (!readLine.isEmpty()) {
			distinctValues.addAll(Arrays.asList(readLine.split(", ")));
		}
		distinctCell.setDistinctValues(distinctValues);
		return distinctCell;
	}

}
