/*
 * Base for the per-column aggregators: values arrive through addValue, or addValues for whole
 * HBase rows, partial cells combine through mergeCell, and extractValue or extractValues returns
 * the result. getSeparated supplies the delimiter that subclasses use in toString.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import java.util.List;

import org.apache.hadoop.hbase.Cell;

public abstract class HareCell {

	public void addValues(List<Cell> keyValue) {
	}
	
	public abstract void addValue(String value);
	
	public abstract String extractValue();
	
	public List<String> extractValues() {
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public abstract void mergeCell(HareCell cell);
	
	public String getSeparated() {
		int controlA = 1;
		String aChar = new Character((char) controlA).toString();
		int controlF = 15;
		String fChar = new Character((char) controlF).toString();
		
		return aChar + fChar;
	}
}
