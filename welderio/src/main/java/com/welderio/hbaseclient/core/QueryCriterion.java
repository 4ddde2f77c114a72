package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A row-key range scan of a {@link HareTable}: from the start key (included) to the stop key
 * (excluded), "" meaning open at that end, limited to the listed column families (none listed: all).
 */
public class QueryCriterion {

	private HareTable hareTable;
	private String rowKeyRangeStart = "";
	private String rowKeyRangeStop = "";
	private List<String> metaColumnFamilyList = new ArrayList<String>();

	public void setHareTable(HareTable hareTable) {
		this.hareTable = hareTable;
	}

	public void setRowKeyRangeStart(String rowKeyRangeStart) {
		this.rowKeyRangeStart = rowKeyRangeStart;
	}

	public void setRowKeyRangeStop(String rowKeyRangeStop) {
		this.rowKeyRangeStop = rowKeyRangeStop;
	}

	public void setMetaColumnFamilyList(List<String> metaColumnFamilyList) {
		this.metaColumnFamilyList = metaColumnFamilyList;
	}

	/** Opens the scan; close the QueryResult's scanner to free the connection it holds. */
	public QueryResult query() throws IOException {
		Scan scan = new Scan();
		if (rowKeyRangeStart != null && !rowKeyRangeStart.equals("")) {
			scan.setStartRow(Bytes.toBytes(rowKeyRangeStart));
		}
		if (rowKeyRangeStop != null && !rowKeyRangeStop.equals("")) {
			scan.setStopRow(Bytes.toBytes(rowKeyRangeStop));
		}
		if (metaColumnFamilyList != null) {
			for (String family : metaColumnFamilyList) {
				scan.addFamily(Bytes.toBytes(family));
			}
		}
		org.apache.hadoop.hbase.client.Connection hconn = hareTable.openHBaseConnection();
		Table table = null;
		try {
			table = hconn.getTable(hareTable.getTableName());
			ResultScanner scanner = table.getScanner(scan);
			return new QueryResult(scanner, table, hconn);
		} catch (IOException e) {
			if (table != null) {
				table.close();
			}
			hconn.close();
			throw e;
		}
	}
}
