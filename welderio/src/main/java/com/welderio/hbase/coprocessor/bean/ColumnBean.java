/*
 * A mutable holder for one column reference: a table name, a list of column name parts, a type
 * name, an alias and a sequence string. Two beans are equal when all five fields match, and null
 * matches only null.
 */
package com.welderio.hbase.coprocessor.bean;

import java.util.List;
import java.util.Objects;

public class ColumnBean {

	private String tableName;
	private List<String> columnName;
	private String columnTypeName;
	private String aliasName;
	private String sequence;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public List<String> getColumnName() {
		return columnName;
	}
	public void setColumnName(List<String> columnName) {
		this.columnName = columnName;
	}
	public String getColumnTypeName() {
		return columnTypeName;
	}
	public void setColumnTypeName(String columnTypeName) {
		this.columnTypeName = columnTypeName;
	}
	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public boolean equals(Object o) {
		
		boolean eq = true;
		
		if (this == o) return eq;
        if (!(o instanceof ColumnBean)) return !eq;

        ColumnBean that = (ColumnBean) o;
		
		// Each scalar field is compared null-safely, so an unset alias equals only another unset
		// alias. Once eq turns false, the && short-circuits every later comparison.
		eq = eq && (aliasName == null ? that.getAliasName() == null : aliasName.equals(that.getAliasName()));
		
		eq = eq && (tableName == null ? that.getTableName() == null : tableName.equals(that.getTableName()));
		
		eq = eq && (sequence == null ? that.getSequence() == null : sequence.equals(that.getSequence()));
		
		eq = eq && (columnTypeName == null ? that.getColumnTypeName() == null : columnTypeName.equals(that.getColumnTypeName()));
		
		// column lists of different length are never equal; two unset lists are equal
		eq = eq && (columnName == null ? that.getColumnName() == null : that.getColumnName() != null && columnName.size() == that.getColumnName().size());
		
		// When the sizes differ, eq is already false, so the && never calls get on the shorter
		// list and no index error occurs. Example: ["t","a"] against ["t","b"] passes the size
		// check and fails at i = 1.
		for(int i = 0 ; columnName != null && i < columnName.size() ; i++){
			eq = eq && (columnName.get(i).equals(that.getColumnName().get(i)));
		}
		
		return eq;
	}

	@Override
	public int hashCode() {
		// the same fields as equals, so equal beans hash alike
		return Objects.hash(tableName, columnName, columnTypeName, aliasName, sequence);
	}
}
