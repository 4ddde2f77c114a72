/*
 * Rebuilds a DistinctCell by treating the line as a bracketed, comma-space separated list of
 * values.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;

class DistinctCellDecoder extends HareCellDecoder {

    @Override
    public HareCell decode(String dataLine) {
        DistinctCell distinctCell = new DistinctCell();
        List<String> list = new ArrayList();
        // Every bracket is stripped, so "[a, b]" gives a and b, while "[]" gives one empty value.
        String[] distinctValueArray = dataLine.replace("[","").replace("]","")
                .split(", ", -1);
        for (String value : distinctValueArray) list.add(value);
        distinctCell.setDistinctValues(list);
        return distinctCell;
    }
}
