/*
 * Orders result rows, given as map entries whose value is the row's list of cells, by the
 * criteria's ORDER BY columns in turn. Each order column's second name element is a cell position.
 * String cells compare as text, and other cells compare as doubles parsed from their values. A
 * null value sorts before a non-null one. DESC flips the sign, and the first column that gives a
 * nonzero result decides the order.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

class ComparatorOrderBy implements Comparator {

	CriteriaBean bean;
	
	public ComparatorOrderBy(CriteriaBean bean) {
		this.bean = bean;

	}

	@Override
	public int compare(Object o1, Object o2) {
		int result = 0;
		List<HareCell> cells1 = ((Map.Entry<String, List<HareCell>>) o1)
				.getValue();
		List<HareCell> cells2 = ((Map.Entry<String, List<HareCell>>) o2)
				.getValue();			

		for(ColumnBean cb: bean.getOrderByColumns()){
			
			if(cb.getColumnName().size() > 1 ) {
				// The second name element is the cell's index in both rows, so a name list whose
				// second element is "2" compares the cells at position 2.
				int colIndex = Integer.valueOf(cb.getColumnName().get(1));
				HareCell cell1 = cells1.get(colIndex);
				HareCell cell2 = cells2.get(colIndex);			
			
				if (cell1 instanceof ValueCellString) {
					if (cell1.extractValue() == null || cell2.extractValue() == null) {
						if(cell1.extractValue() == null && cell2.extractValue() != null) {
							result = -1;
						} else if( cell2.extractValue() == null && cell1.extractValue() != null) {	
							result = 1;
						} else {
							result = 0;
						}
					} else {
						result = cell1.extractValue().compareTo(cell2.extractValue());
					}
				} else {
					if(cell1.extractValue() == null || cell2.extractValue() == null) {
						if(cell1.extractValue() == null && cell2.extractValue() != null) {
							result = -1;
						} else if( cell2.extractValue() == null && cell1.extractValue() != null) {	
							result = 1;
						} else {
							result = 0;
						}
					} else {
						// Only the sign of the difference is used: 3.5 against 2 gives 1.5 and so
						// 1. A value that is not a number makes Double.valueOf throw
						// NumberFormatException.
						double dCompare = Double.valueOf( cell1.extractValue()) - Double.valueOf( cell2.extractValue());
						if (dCompare > 0) {
							result = 1;
						} else if (dCompare == 0) {
							result = 0;
						} else {
							result = -1;
						}
					}
				}

				if (cb.getSequence().equals("DESC")) {
					result = result * -1;
				}

				// Later order columns are consulted only when the earlier ones tie.
				if (result != 0) {
					break;
				}
					
			}
			
		}				

		return result;
	}	
	
}
