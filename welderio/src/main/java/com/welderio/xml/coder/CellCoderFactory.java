/*
 * Maps a cell class's fully qualified name to the coder that parses that cell's text, so callers
 * can pick a decoder from a stored type name.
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

class CellCoderFactory {

  // Looks up the coder for a cell class name; null for unknown types.
  public AbstractCellCoder getCoder(String type) {
    Map<String, AbstractCellCoder> coders = new HashMap<>();
    coders.put(AvgCell.class.getName(), new AvgCellCoder());
    coders.put(CombinationCell.class.getName(), new CombinationCellCoder());
    coders.put(CountCell.class.getName(), new CountCellCoder());
    coders.put(DistinctCell.class.getName(), new DistinctCellCoder());
    coders.put(MaxCell.class.getName(), new MaxCellCoder());
    coders.put(MinCell.class.getName(), new MinCellCoder());
    coders.put(SumCell.class.getName(), new SumCellCoder());
    coders.put(ValueCellByteArray.class.getName(), new ValueCellByteArrayCoder());
    coders.put(ValueCellNumber.class.getName(), new ValueCellNumberCoder());
    coders.put(ValueCellString.class.getName(), new ValueCellStringCoder());
    return coders.get(type);
  }
}
