/*
 * A mutable container for the parts of one query: the SQL text, the tables, the column lists for
 * result, group, order and sort, the where conditions and filters, the having entries, the column
 * families, a nested type map, the limit and three flags. Every list and the type map start out
 * empty, so the add methods and toString work without any setup. The index result map is the one
 * exception and starts null. Setters replace the whole reference instead of copying it, and
 * toString builds a multi-line dump of most fields for inspection.
 */
package com.welderio.hbase.coprocessor.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CriteriaBean {

	/**
	 * Kept as given; toString prints it first, prefixed with "ExecuteSQL > ".
	 */
	private String executeSql;
	/**
	 * Holds TableBean objects despite the singular name; toString prints one line per bean from
	 * its getTableName.
	 */
	private List<TableBean> tableName = new ArrayList<TableBean>();
	
	/* column */
	private List<ColumnBean> resultColumns = new ArrayList<ColumnBean>();
	/**
	 * addGroupByColumn appends here, so repeated calls keep duplicates in insertion order.
	 */
	private List<ColumnBean> groupByColumns = new ArrayList<ColumnBean>();
	private List<ColumnBean> orderByColumns = new ArrayList<ColumnBean>();
	private List<ColumnBean> sortByColumns = new ArrayList<ColumnBean>();
	/**
	 * The misspelling runs through the accessor names too, so any rename must change both getter
	 * and setter.
	 */
	private List<String> whereCoditions = new ArrayList<String>();
	private List<String> whereCoditionRequiredColumns = new ArrayList<String>();
	
	/* condition */
	private List<List<String>> whereConditionFilter = new ArrayList<List<String>>();
	private List<List<String>> havingColumns = new ArrayList<List<String>>();
	
	/**
	 * addHbaseColumnFamily appends here without checking for duplicates.
	 */
	private List<String> hbaseColumnFamily = new ArrayList<String>();
	/**
	 * Three levels of string-keyed maps. The outer LinkedHashMap keeps its keys in insertion
	 * order, so toString lists them in the order they were put.
	 */
	private Map<String, Map<String, Map<String, String>>> metaDataType = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	
	/**
	 * Boxed, so it stays null until it is set, and toString then prints "limitNumber : null".
	 */
	private Integer limitNumber;
	private boolean isDistinct = false;
	private boolean isHiveTable = false;
	private List<String> values= new ArrayList<String>();
	private List<String> whereColumns= new ArrayList<String>();
	
	
	private boolean isIndexTable = false;
	/**
	 * Has no initializer, unlike the lists, so it is null until setIndexResultMap is called.
	 */
	private Map<String, List<String>> indexResultMap;
	
	/**
	 * @return the executeSql
	 */
	public String getExecuteSql() {
		return executeSql;
	}
	/**
	 * @param executeSql the executeSql to set
	 */
	public void setExecuteSql(String executeSql) {
		this.executeSql = executeSql;
	}
	/**
	 * @return the hbaseColumnFamily
	 */
	public List<String> getHbaseColumnFamily() {
		return hbaseColumnFamily;
	}
	
	/**
	 * @param hbaseColumnFamily the hbaseColumnFamily to set
	 */
	public void setHbaseColumnFamily(List<String> hbaseColumnFamily) {
		this.hbaseColumnFamily = hbaseColumnFamily;
	}

	/**
	 * @param columnFamily the column family to add
	 */
	public void addHbaseColumnFamily(String columnFamily) {
		// Appends to whichever list is current, including one passed in through
		// setHbaseColumnFamily, so the caller's own list grows as well.
		this.hbaseColumnFamily.add(columnFamily);
	}
	/**
	 * @return the metaDataType
	 */
	public Map<String, Map<String, Map<String, String>>> getMetaDataType() {
		return metaDataType;
	}
	/**
	 * @param metaDataType the metaDataType to set
	 */
	public void setMetaDataType(
			Map<String, Map<String, Map<String, String>>> metaDataType) {
		this.metaDataType = metaDataType;
	}
	/**
	 * @return the tableName
	 */
	public List<TableBean> getTableName() {
		return tableName;
	}
	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(List<TableBean> tableName) {
		// Replaces the list reference without copying it. toString calls size on this list, so it
		// must not be null when toString runs.
		this.tableName = tableName;
	}
	/**
	 * @return the groupByColumns
	 */
	public List<ColumnBean> getGroupByColumns() {
		return groupByColumns;
	}
	/**
	 * @param groupByColumn the groupByColumn to add
	 */
	public void addGroupByColumn(ColumnBean groupByColumn) {
		// Appends to the current group-by list; after setGroupByColumns it appends to the list the
		// caller supplied.
		this.groupByColumns.add(groupByColumn);
	}
	/**
	 * @param groupByColumns the groupByColumns to set
	 */
	public void setGroupByColumns(List<ColumnBean> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}
	/**
	 * @return the resultColumns
	 */
	public List<ColumnBean> getResultColumns() {
		return resultColumns;
	}
	/**
	 * @param resultColumns the resultColumns to set
	 */
	public void setResultColumns(List<ColumnBean> resultColumns) {
		this.resultColumns = resultColumns;
	}
	/**
	 * @return the orderByColumns
	 */
	public List<ColumnBean> getOrderByColumns() {
		return orderByColumns;
	}
	/**
	 * @param orderByColumns the orderByColumns to set
	 */
	public void setOrderByColumns(List<ColumnBean> orderByColumns) {
		this.orderByColumns = orderByColumns;
	}
	/**
	 * @return the whereCoditions
	 */
	public List<String> getWhereCoditions() {
		return whereCoditions;
	}
	/**
	 * @param whereCoditions the whereCoditions to set
	 */
	public void setWhereCoditions(List<String> whereCoditions) {
		this.whereCoditions = whereCoditions;
	}
	/**
	 * @return the limitNumber
	 */
	public Integer getLimitNumber() {
		return limitNumber;
	}
	/**
	 * @param limitNumber the limitNumber to set
	 */
	public void setLimitNumber(Integer limitNumber) {
		this.limitNumber = limitNumber;
	}
	/**
	 * @return the whereCoditionRequiredColumns
	 */
	public List<String> getWhereCoditionRequiredColumns() {
		return whereCoditionRequiredColumns;
	}
	/**
	 * @param whereCoditionRequiredColumns the whereCoditionRequiredColumns to set
	 */
	public void setWhereCoditionRequiredColumns(List<String> whereCoditionRequiredColumns) {
		this.whereCoditionRequiredColumns = whereCoditionRequiredColumns;
	}
	/**
	 * @return the whereConditionFilter
	 */
	public List<List<String>> getWhereConditionFilter() {
		return whereConditionFilter;
	}
	/**
	 * @param whereConditionFilter the whereConditionFilter to set
	 */
	public void setWhereConditionFilter(List<List<String>> whereConditionFilter) {
		this.whereConditionFilter = whereConditionFilter;
	}
	/**
	 * @return the isDistinct
	 */
	public boolean getIsDistinct() {
		return isDistinct;
	}
	/**
	 * @param isDistinct the isDistinct to set
	 */
	public void setIsDistinct(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}
	/**
	 * @return the isHiveTable
	 */
	public boolean getIsHiveTable() {
		return isHiveTable;
	}
	/**
	 * @param isHiveTable the isHiveTable to set
	 */
	public void setIsHiveTable(boolean isHiveTable) {
		this.isHiveTable = isHiveTable;
	}
	/**
	 * @return the havingColumns
	 */
	public List<List<String>> getHavingColumns() {
		return havingColumns;
	}
	/**
	 * @param havingColumns the havingColumns to set
	 */
	public void setHavingColumns(List<List<String>> havingColumns) {
		this.havingColumns = havingColumns;
	}
	public List<ColumnBean> getSortByColumns() {
		return sortByColumns;
	}
	public void setSortByColumns(List<ColumnBean> sortByColumns) {
		this.sortByColumns = sortByColumns;
	}
	/**
	 * @return the whereColumns
	 */
	public List<String> getWhereColumns() {
		return whereColumns;
	}
	/**
	 * @param whereColumns the whereColumns to set
	 */
	public void setWhereColumns(List<String> whereColumns) {
		this.whereColumns = whereColumns;
	}
	
	/**
	 * Appends rather than replaces, so two calls leave two entries in resultColumns.
	 */
	public void setSelectColumn(ColumnBean columnBean) {
		this.resultColumns.add(columnBean);
	}
	
	@Override
	public String toString() {
		
		// Built by repeated string concatenation: for each collection, a size line comes first,
		// then its data.
		String str = "";
		
		str = "ExecuteSQL > " + executeSql + "\n";
		
		str += "tableName > size : " + tableName.size() + "\n";
		for(TableBean tb : tableName){
			str += "tableName > data : " + tb.getTableName() + "\n";
		}
		
		str += "resultColumns > size : " + resultColumns.size() + "\n";		
		// Each bean's column name list is printed in list form, for example "[t, c]", so every
		// bean in these lists needs that list set.
		for(ColumnBean cb : resultColumns){
			str += "resultColumns > data : " + cb.getColumnName().toString() + "\n";
		}
		
		str += "groupByColumns > size : " + groupByColumns.size() + "\n";		
		for(ColumnBean cb : groupByColumns){
			str += "groupByColumns > data : " + cb.getColumnName().toString() + "\n";
		}
		
		
		str += "orderByColumns > size : " + orderByColumns.size() + "\n";		
		for(ColumnBean cb : orderByColumns){
			str += "orderByColumns > data : " + cb.getColumnName().toString() + "\n";
		}
		
		str += "sortByColumns > size : " + sortByColumns.size() + "\n";		
		for(ColumnBean cb : sortByColumns){
			str += "sortByColumns > data : " + cb.getColumnName().toString() + "\n";
		}	
				
		// The plain string lists are printed whole on one data line, not one line per entry.
		str += "whereCoditions > size : " + whereCoditions.size() + "\n";
		str += "whereCoditions > data : " + whereCoditions.toString() + "\n";
		
		str += "whereCoditionRequiredColumns > size : " + whereCoditionRequiredColumns.size() + "\n";
		str += "whereCoditionRequiredColumns > data : " + whereCoditionRequiredColumns.toString() + "\n";
		
		str += "whereConditionFilter > size : " + whereConditionFilter.size() + "\n";
		str += "whereConditionFilter > data : " + whereConditionFilter.toString() + "\n";
		
		str += "havingColumns > size : " + havingColumns.size() + "\n";
		str += "havingColumns > data : " + havingColumns.toString() + "\n";
		
		str += "hbaseColumnFamily > size : " + hbaseColumnFamily.size() + "\n";
		str += "hbaseColumnFamily > data : " + hbaseColumnFamily.toString() + "\n";
				
		// The type map gets no size line; it is printed directly through Map.toString.
		str += "metaDataType > data : " + metaDataType.toString() + "\n";
		str += "limitNumber : " + limitNumber + "\n";
		str += "isDistinct : " + isDistinct + "\n";
		str += "isHiveTable : " + isHiveTable + "\n";
				
		// The index fields come last. The values and whereColumns lists do not appear in the dump
		// at all.
		str += "isIndexTable : " + isIndexTable + "\n";
		str += "indexResultMap : " + indexResultMap + "\n";
		
		return str;
	}
	/**
	 * Starts as an empty list and is replaced wholesale by setValues; no add method exists for it.
	 */
	public List<String> getValues() {
		return values;
	}
	public void setValues(List<String> values) {
		this.values = values;
	}
	public Map<String, List<String>> getIndexResultMap() {
		return indexResultMap;
	}
	public void setIndexResultMap(Map<String, List<String>> indexResultMap) {
		this.indexResultMap = indexResultMap;
	}
	/**
	 * Defaults to false. When it is true, indexResultMap is not forced to be non-null, since the
	 * two fields are set independently.
	 */
	public boolean getIsIndexTable() {
		return isIndexTable;
	}
	public void setIsIndexTable(boolean isIndexTable) {
		this.isIndexTable = isIndexTable;
	}
}
