/*
 * Wraps an ordered list of BulkColumn objects and matches the fields of an input line to it by
 * position. Lookups scan the list in order, and input that does not fit it is reported as
 * BadLineException.
 */
package com.welderio.hbase.bulkload.domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulkColumns {
	public static class BadLineException extends Exception {
		private static final long serialVersionUID = 1L;

		public BadLineException(String message) {
			super(message);
		}
	}

	private List<BulkColumn> columns;
	/**
	 * Computed once in the constructor, so it describes the list given there and is not refreshed
	 * by setColumns.
	 */
	private boolean setRwoKey = false;

	public BulkColumns(List<BulkColumn> columns) {
		this.columns = columns;

		boolean setKey = false;
		for (BulkColumn c : this.columns) {
			if (c.isKey()) {
				setKey = true;
				break;
			}
		}
		this.setRwoKey = setKey;
	}

	public int size() {
		return columns.size();
	}

	public boolean hasAnyRowKey() {
		return setRwoKey;
	}

	public BulkColumn getRowKeyColumn() {
		for (BulkColumn c : columns) {
			if (c.isKey())
				return c;
		}
		return null;
	}

	/**
	 * Returns the position of the first key column, or -1 if none is marked, while getRowKeyColumn
	 * returns null in the same case.
	 */
	public int getRowKeyColumnIndex() {
		int idx = -1;
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).isKey()) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Matches by name and returns the list size when nothing matches; for three columns and an
	 * unknown name the result is 3, not -1.
	 */
	public int getColumnIndex(BulkColumn column) {
		int idx = 0;
		for (BulkColumn col : columns) {
			if (col.getName().equals(column.getName()))
				break;
			
			idx++;
		}
		return idx;
	}

	/**
	 * Turns an out-of-range index, for example from a line with too many fields, into a
	 * BadLineException.
	 */
	public BulkColumn getColumnByIndex(int idx) throws BadLineException {
		try{
			return columns.get(idx);
		} catch(Exception e){
			throw new BadLineException("Excessive columns");
		}
	}
	public Map<String, String> getColumnValueMapping(String[] values) throws BadLineException {
		// Lines with too few fields also fail here, under the same message.
		if (values.length!=columns.size()){
			throw new BadLineException("Excessive columns");
		}
		
		// LinkedHashMap keeps the entries in column order; if two columns share a name, the later
		// value replaces the earlier one.
		Map<String, String> mapping = new LinkedHashMap<String, String>();
		for(int i=0; i<values.length; i++){
			mapping.put(columns.get(i).getName(), values[i]);
		}
		return mapping;
	}
	public void setColumns(List<BulkColumn> columns) {
		this.columns = columns;
	}
}
