package com.welderio.hbase.hive.coprocessor.cell;

import java.math.BigDecimal;

/**
 * Keeps the running maximum of values parsed as BigDecimal. extractValue and toString both return
 * its toString form, or null (written "null") before the first value.
 */
public class MaxCell extends HareCell {

	// null until the first value, so any value replaces it; MAX of no value is null
	private BigDecimal max;
	
	public String getMax() {
		return max == null ? null : max.toString();
	}

	public void setMax(String max) {
		this.max = max == null || max.equals("null") ? null : new BigDecimal(max);
	}

	@Override
	public void addValue(String value) {
		// A value that is not a decimal number throws NumberFormatException, and the current
		// maximum stays as it was.
		BigDecimal bigValue = new BigDecimal(value);//这里可能有问题,String类型的比较，时间,日期都不支持
		if(null==max){
			max = bigValue;
		}
		else {
			max = max.compareTo(bigValue)>=0?max:bigValue;
		}
	}

	@Override
	public String extractValue() {
		return getMax();
	}

	@Override
	public void mergeCell(HareCell cell) {
		if(cell instanceof MaxCell){
			// Only another MaxCell can be merged, so partial results combine only between cells of
			// the same kind. An empty cell (null) changes nothing.
			BigDecimal other = ((MaxCell)cell).max;
			max = other == null || (max != null && max.compareTo(other) >= 0) ? max : other;
		}
		else {
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}
	
	@Override
	public String toString() {
		return this.getMax();
	}

}
