package com.welderio.hbase.coprocessor.bean;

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
	    return this.tableAlias.equals(that.getTableAlias()) && this.tableName.equals(that.getTableName()); 
	}

}
