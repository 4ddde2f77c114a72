package com.welderio.hbase.metastore.bean;

/**
 * One cell of a metastore table as strings: row key, column family, qualifier, value, and the
 * column's datatype (used by the column meta table).
 */
public class RowDataBean {
	private String rowkey;
	private String columnFamily;
	private String qualifier;
	private String value;
	private String datatype;

	public RowDataBean() {
	}

	public RowDataBean(String rowkey, String columnFamily, String qualifier, String value, String datatype) {
		this.rowkey = rowkey;
		this.columnFamily = columnFamily;
		this.qualifier = qualifier;
		this.value = value;
		this.datatype = datatype;
	}

	public String getRowkey() {
		return rowkey;
	}
	public void setRowkey(String rowkey) {
		this.rowkey = rowkey;
	}
	public String getColumnFamily() {
		return columnFamily;
	}
	public void setColumnFamily(String columnFamily) {
		this.columnFamily = columnFamily;
	}
	public String getQualifier() {
		return qualifier;
	}
	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDatatype() {
		return datatype;
	}
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
}
