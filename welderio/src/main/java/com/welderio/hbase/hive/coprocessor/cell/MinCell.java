package com.welderio.hbase.hive.coprocessor.cell;

import java.math.BigDecimal;

/**
 * Keeps the running minimum of values parsed as BigDecimal. extractValue and toString both return
 * its toString form, or null (written "null") before the first value.
 */
public class MinCell extends HareCell {

	// null until the first value, so any value replaces it; MIN of no value is null
	private BigDecimal min;
	
	public String getMin() {
		return min == null ? null : min.toString();
	}

	public void setMin(String min) {
		this.min = min == null || min.equals("null") ? null : new BigDecimal(min);
	}

	@Override
	public void addValue(String value) {
		// A value that is not a decimal number throws NumberFormatException, and the current
		// minimum stays as it was.
		BigDecimal bigValue = new BigDecimal(value);//这里可能有问题,String类型的比较，时间,日期都不支持
		if(null==min) {
			min = bigValue;
		}
		else {
			/**
			 * 选择最小值的比较，每一次进来的值小于之前最小的，即更改对应的min值
			 */
			min = min.compareTo(bigValue) <= 0?min:bigValue;
		}
	}

	@Override
	public String extractValue() {
		return getMin();
	}
	
	@Override
	public void mergeCell(HareCell cell) {
		if(cell instanceof MinCell){
			// Only another MinCell can be merged. On a tie the existing minimum is kept, and an empty
			// cell (null) changes nothing.
			BigDecimal other = ((MinCell)cell).min;
			min = other == null || (min != null && min.compareTo(other) <= 0) ? min : other;
		}
		else {
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}
	
	@Override
	public String toString() {
		return this.getMin();
	}

}
