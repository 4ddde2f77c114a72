package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Writes and deletes cells of a table. The lists are parallel: index i of each names one cell.
 * Each call opens an HBase connection from {@link Connection#getConfig()} and closes it.
 */
public class HTableAccessOperator {

	/** Puts cell i (rowkeys[i], families[i]:qualifiers[i] = values[i]) for every i, in one batch. */
	public static void putRecords(Connection connection, byte[] tableName, List<byte[]> rowkeys,
			List<byte[]> families, List<byte[]> qualifiers, List<byte[]> values) throws IOException {
		List<Put> puts = new ArrayList<Put>();
		for (int i = 0; i < rowkeys.size(); i++) {
			Put put = new Put(rowkeys.get(i));
			put.addColumn(families.get(i), qualifiers.get(i), values.get(i));
			puts.add(put);
		}
		HareTable hareTable = new HareTable(connection, Bytes.toString(tableName));
		try (org.apache.hadoop.hbase.client.Connection hconn = hareTable.openHBaseConnection();
				Table table = hconn.getTable(hareTable.getTableName())) {
			table.put(puts);
		}
	}

	/** Deletes every version of cell i (rowkeys[i], families[i]:qualifiers[i]) for every i, in one batch. */
	public static void deleteRecords(Connection connection, byte[] tableName, List<byte[]> rowkeys,
			List<byte[]> families, List<byte[]> qualifiers) throws IOException {
		List<Delete> deletes = new ArrayList<Delete>();
		for (int i = 0; i < rowkeys.size(); i++) {
			Delete delete = new Delete(rowkeys.get(i));
			delete.addColumns(families.get(i), qualifiers.get(i));
			deletes.add(delete);
		}
		delete(new HareTable(connection, Bytes.toString(tableName)), deletes);
	}

	/** Deletes the whole family of one row. */
	public static void deleteOneRowRecord(Connection connection, String tableName, String family,
			String rowkey) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		delete.addFamily(Bytes.toBytes(family));
		List<Delete> deletes = new ArrayList<Delete>();
		deletes.add(delete);
		delete(new HareTable(connection, tableName), deletes);
	}

	private static void delete(HareTable hareTable, List<Delete> deletes) throws IOException {
		try (org.apache.hadoop.hbase.client.Connection hconn = hareTable.openHBaseConnection();
				Table table = hconn.getTable(hareTable.getTableName())) {
			table.delete(deletes);
		}
	}
}
