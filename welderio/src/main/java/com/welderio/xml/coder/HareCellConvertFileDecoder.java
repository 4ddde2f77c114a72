/*
 * Chooses the file decoder for a cell from the cell's fully qualified class name. It maps each of
 * the ten cell classes to its own decoder and returns the match, or null for an unregistered name.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.HashMap;
import java.util.Map;

class HareCellConvertFileDecoder {

	public HareCellFileDecoder getFileDecoder(String hareCellClassName) {
		// The map is rebuilt on every call, so each call returns new decoder instances. A
		// combination decoder therefore only creates this class again when it is constructed, not
		// in a loop.
		Map<String, HareCellFileDecoder> hareCellMap = new HashMap<String, HareCellFileDecoder>();
		hareCellMap.put(AvgCell.class.getName(), new AvgCellFileDecoder());
		hareCellMap.put(CombinationCell.class.getName(), new CombinationCellFileDecoder());
		hareCellMap.put(CountCell.class.getName(), new CountCellFileDecoder());
		hareCellMap.put(DistinctCell.class.getName(), new DistinctCellFileDecoder());
		hareCellMap.put(MaxCell.class.getName(), new MaxCellFileDecoder());
		hareCellMap.put(MinCell.class.getName(), new MinCellFileDecoder());
		hareCellMap.put(SumCell.class.getName(), new SumCellFileDecoder());
		hareCellMap.put(ValueCellByteArray.class.getName(), new ValueCellByteArrayFileDecoder());
		hareCellMap.put(ValueCellNumber.class.getName(), new ValueCellNumberFileDecoder());
		hareCellMap.put(ValueCellString.class.getName(), new ValueCellStringFileDecoder());
		// Keys come from Class.getName, so lookups need the full package-qualified name.
		return hareCellMap.get(hareCellClassName);
	}

}
