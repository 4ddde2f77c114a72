/*
 * Parses one column spec of the form family:qualifier into HBase byte arrays and marks whether the
 * column is the row key.
 */
package com.welderio.hbase.bulkload.domain;

import org.apache.hadoop.hbase.util.Bytes;

public class BulkColumn {
	
	private boolean isKey;
	private String name;
	private byte[] columnFamily;
	private byte[] qualifier;
	private boolean existFamily;
	
	public BulkColumn(String name, boolean isKey) {
		this.name = name;
		this.isKey = isKey;
		
		// Example: "cf:q" gives family "cf", qualifier "q" and existFamily true, while "id" gives
		// family "id", an empty qualifier and existFamily false. "a:b:c" splits into three parts,
		// so it also takes the else branch, with family "a".
		String[] colTmp = this.name.split(":");
		this.columnFamily = Bytes.toBytes(colTmp[0]);
		if(colTmp.length==2){
			this.qualifier = Bytes.toBytes(colTmp[1]);
			this.existFamily = true;
		} else{
			this.existFamily = false;
			this.qualifier = "".getBytes();
		}
		
	}

	public String getName() {
		return name;
	}

	public boolean isKey() {
		return isKey;
	}

	public byte[] getColumnFamily() {
		return columnFamily;
	}

	public byte[] getQualifier() {
		return qualifier;
	}

	public boolean isExistFamily() {
		return existFamily;
	}

	
	
	
}
