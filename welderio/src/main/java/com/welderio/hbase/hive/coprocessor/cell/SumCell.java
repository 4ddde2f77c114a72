/*
 * Keeps a running BigDecimal sum of parsed string values, starting at zero, so a cell that never
 * receives a value reports "0" rather than null; partial sums from other SumCells are added in
 * through mergeCell.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumCell extends HareCell {

	private static final Logger logger = LoggerFactory.getLogger(SumCell.class);
	
	private BigDecimal sum = new BigDecimal(0);
	
	public SumCell() {
	}

	public String getSum() {
		return sum.toString();
	}


	public void setSum(String sum) {
		this.sum = new BigDecimal(sum);
	}

	@Override
	public void addValue(String value) {
		// A string BigDecimal can't parse throws NumberFormatException before sum is reassigned,
		// leaving the total unchanged.
		sum = sum.add(new BigDecimal(value));
	}
	
	@Override
	public String extractValue() {
		logger.debug("extractValue:"+sum);
		return sum.toString();
	}
	
	@Override
	public void mergeCell(HareCell cell) {
		if(cell instanceof SumCell)
			sum = sum.add(((SumCell)cell).sum);
		else {
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}

	@Override
	public String toString() {
		return this.getSum();
	}

}
