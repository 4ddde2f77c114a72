/*
 * Holds a table's name and alias, with equality and hashing based on both fields so beans can
 * serve as hash keys.
 */
package com.welderio.hbase.coprocessor.bean;

import java.util.Objects;

/**
 * table information 
 */
public class TableBean {
	
	private String tableName; // table name
	private String tableAlias; // table alias 
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getTableAlias() {
		return tableAlias;
	}
	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	@Override
	public boolean equals(Object other){
		if (this == other) return true;
		if (!(other instanceof TableBean)) return false;
		
		TableBean that = (TableBean) other;
	    // Null-tolerant comparison: two null aliases match, but a null on one side only fails; the
	    // name is checked the same way.
	    return (tableAlias == null ? that.getTableAlias() == null : tableAlias.equals(that.getTableAlias()))
	    		&& (tableName == null ? that.getTableName() == null : tableName.equals(that.getTableName()));
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal beans share a hash code.
		return Objects.hash(tableName, tableAlias);
	}

}
