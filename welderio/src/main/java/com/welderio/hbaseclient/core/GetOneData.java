package com.welderio.hbaseclient.core;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads one row of a {@link HareTable}, limited to one column family ("" or null: all families).
 */
public class GetOneData {

	private final HareTable hareTable;
	private final byte[] rowkey;
	private final String columnFamily;

	public GetOneData(HareTable hareTable, byte[] rowkey, String columnFamily) {
		this.hareTable = hareTable;
		this.rowkey = rowkey;
		this.columnFamily = columnFamily;
	}

	public GetOneData(HareTable hareTable, String rowkey, String columnFamily) {
		this(hareTable, Bytes.toBytes(rowkey), columnFamily);
	}

	/** The row; an empty Result (isEmpty() true, listCells() null) when the row is absent. */
	public Result query() throws IOException {
		Get get = new Get(rowkey);
		if (columnFamily != null && !columnFamily.equals("")) {
			get.addFamily(Bytes.toBytes(columnFamily));
		}
		try (org.apache.hadoop.hbase.client.Connection hconn = hareTable.openHBaseConnection();
				Table table = hconn.getTable(hareTable.getTableName())) {
			return table.get(get);
		}
	}
}
