/*
 * Counts rows: addValue ignores the value itself and adds one per call, so even a null value is
 * counted. Merging adds another CountCell's count, and any other cell type throws. Both
 * extractValue and toString give the count as a string, which setCount can parse back.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountCell extends HareCell{

	private static final Logger logger = LoggerFactory.getLogger(CountCell.class);

	private BigDecimal count = BigDecimal.ZERO;

	public String getCount() {
		return count.toString();
	}

	public void setCount(String count) {
		this.count = new BigDecimal(count);
	}

	@Override
	public void addValue(String value) {
		count = count.add(new BigDecimal("1"));
	}

	@Override
	public String extractValue() {
		return count.toString();
	}

	@Override
	public void mergeCell(HareCell cell) {
		logger.debug("Merge code");
		if(cell instanceof CountCell){
			count = this.count.add(((CountCell)cell).count);
		}else{
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}

	@Override
	public String toString() {
		return getCount();
	}

}
