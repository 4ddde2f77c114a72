/*
 * Orders map entries whose values are lists of cells, walking the criteria's order-by columns in
 * turn and using the first one that tells two entries apart. Each column's second name part is an
 * index into the cell lists. Missing values sort first, string cells compare as text, and other
 * cells compare as numbers. A DESC sequence reverses a column's result.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

class OrderByComparator implements Comparator {
    CriteriaBean criteria;

    public OrderByComparator(CriteriaBean criteria) {
        this.criteria = criteria;
    }

    @Override
    public int compare(Object t, Object t1) {
        List<HareCell> cells1 = ((Map.Entry<String, List<HareCell>>) t).getValue();
        List<HareCell> cells2 = ((Map.Entry<String, List<HareCell>>) t1).getValue();
        int cp = 0;
        for (ColumnBean orderBy : criteria.getOrderByColumns()) {
            // Columns whose name list has a single part carry no cell index and are skipped.
            if (orderBy.getColumnName().size() > 1) {
                // Assumes the second part is a decimal integer that is a valid index into both
                // lists.
                int seq = Integer.valueOf(orderBy.getColumnName().get(1));
                HareCell v1 = cells1.get(seq);
                HareCell v2 = cells2.get(seq);
                // Only the first cell's type picks the mode, so text order puts "10" before "3".
                if (v1 instanceof ValueCellString) {
                    if (v1.extractValue() == null || v2.extractValue() == null) {
                        if (v1.extractValue() == null && v2.extractValue() != null) {
                            cp = -1;
                        } else if (v2.extractValue() == null && v1.extractValue() != null) {
                            cp = 1;
                        } else {
                            cp = 0;
                        }
                    } else {
                        cp = v1.extractValue().compareTo(v2.extractValue());
                    }
                } else {
                    if (v1.extractValue() == null || v2.extractValue() == null) {
                        if (v1.extractValue() == null && v2.extractValue() != null) {
                            cp = -1;
                        } else if (v2.extractValue() == null && v1.extractValue() != null) {
                            cp = 1;
                        } else {
                            cp = 0;
                        }
                    } else {
                        // Parsed as doubles, so "3" against "10" gives -7.0 and cp becomes -1.
                        double result = Double.valueOf(v1.extractValue()) - Double.valueOf(v2.extractValue());
                        if (result > 0) {
                            cp = 1;
                        } else if (result == 0) {
                            cp = 0;
                        } else {
                            cp = -1;
                        }
                    }
                }
                if (orderBy.getSequence().equals("DESC")) {
                    cp = cp * -1;
                }
                // The first deciding column wins, and later columns only break ties.
                if (cp != 0) {
                    break;
                }
            }
        }
        // Zero when no column tells the entries apart or none has an index.
        return cp;
    }

}
