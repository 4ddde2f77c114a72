package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionFactory;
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
		org.apache.hadoop.hbase.client.Connection hconn = ConnectionFactory.createConnection(config(connection));
		try {
			Table table = hconn.getTable(TableName.valueOf(tableName));
			try {
				table.put(puts);
			} finally {
				table.close();
			}
		} finally {
			hconn.close();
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
		delete(connection, TableName.valueOf(tableName), deletes);
	}

	/** Deletes the whole family of one row. */
	public static void deleteOneRowRecord(Connection connection, String tableName, String family,
			String rowkey) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		delete.addFamily(Bytes.toBytes(family));
		List<Delete> deletes = new ArrayList<Delete>();
		deletes.add(delete);
		delete(connection, TableName.valueOf(tableName), deletes);
	}

	private static void delete(Connection connection, TableName tableName, List<Delete> deletes) throws IOException {
		org.apache.hadoop.hbase.client.Connection hconn = ConnectionFactory.createConnection(config(connection));
		try {
			Table table = hconn.getTable(tableName);
			try {
				table.delete(deletes);
			} finally {
				table.close();
			}
		} finally {
			hconn.close();
		}
	}

	private static org.apache.hadoop.conf.Configuration config(Connection connection) {
		if (connection.getConfig() == null) {
			connection.create();
		}
		return connection.getConfig();
	}
}
