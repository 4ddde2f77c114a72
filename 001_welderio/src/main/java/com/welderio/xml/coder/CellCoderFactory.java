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
    // The map is built on each call, not at construction. CombinationCellCoder creates its own
    // factory, so eager construction would recurse without end. Keys are fully qualified class
    // names, so a type string must match getName() exactly.
    Map<String, AbstractCellCoder> thunks = new HashMap<>();
    thunks.put(AvgCell.class.getName(), new AvgCellCoder());
    thunks.put(CombinationCell.class.getName(), new CombinationCellCoder());
    thunks.put(CountCell.class.getName(), new CountCellCoder());
    thunks.put(DistinctCell.class.getName(), new DistinctCellCoder());
    thunks.put(MaxCell.class.getName(), new MaxCellCoder());
    thunks.put(MinCell.class.getName(), new MinCellCoder());
    thunks.put(SumCell.class.getName(), new SumCellCoder());
    thunks.put(ValueCellByteArray.class.getName(), new ValueCellByteArrayCoder());
    thunks.put(ValueCellNumber.class.getName(), new ValueCellNumberCoder());
    thunks.put(ValueCellString.class.getName(), new ValueCellStringCoder());
    return thunks.get(type);
  }
}
