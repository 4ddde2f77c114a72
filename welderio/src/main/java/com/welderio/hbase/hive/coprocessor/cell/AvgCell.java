/*
 * Accumulates a running sum and row count for an average. Merging adds another AvgCell's sum and
 * count, so partial results combine exactly and division happens once, in extractValue, truncated
 * to two decimals. toString serializes sum and count around the separator, and the setters rebuild
 * them from those strings.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvgCell extends HareCell{

	private static final Logger logger = LoggerFactory.getLogger(AvgCell.class);

	private BigDecimal sum = BigDecimal.ZERO;
	private BigDecimal count = BigDecimal.ZERO;

	public String getSum() {
		return sum.toString();
	}

	public void setSum(String sum) {
		this.sum = new BigDecimal(sum);
	}

	public String getCount() {
		return count.toString();
	}

	public void setCount(String count) {
		this.count = new BigDecimal(count);
	}

	@Override
	public void addValue(String value) {
		count = count.add(BigDecimal.ONE);
		sum = sum.add(new BigDecimal(value));
	}

	@Override
	public String extractValue() {
		// No rows were added, so "0" is returned instead of dividing by zero.
		if(count.compareTo(BigDecimal.ZERO) == 0) return "0";
		// Sum 10 over count 3 gives 3.33, rounded toward zero.
		return sum.divide(count, 2, BigDecimal.ROUND_DOWN).toString();
	}

	@Override
	public void mergeCell(HareCell cell) {
		logger.debug("Merge code");
		if(cell instanceof AvgCell){
			sum = this.sum.add(((AvgCell)cell).sum);
			count = this.count.add(((AvgCell)cell).count);
		}else{
			// Mixing cell types would combine unrelated totals, so any other type is rejected.
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}

	@Override
	public String toString() {
		return getSum() + getSeparated() + getCount();
	}

}
