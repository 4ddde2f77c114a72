package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * An HBase table by name. Constructing one touches nothing; every method that reaches the cluster
 * opens an HBase connection from {@link Connection#getConfig()} and closes it before returning.
 * Column families added with {@link #addColumnFamilies} are used by the create methods.
 */
public class HareTable {
	private static Log logger = LogFactory.getLog(HareTable.class.getName());

	private final Connection connection;
	private final String name;
	private final List<MetaColumnFamily> columnFamilies = new ArrayList<MetaColumnFamily>();

	public HareTable(Connection connection, String name) {
		this.connection = connection;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	Connection getConnection() {
		return connection;
	}

	TableName getTableName() {
		return TableName.valueOf(name);
	}

	/** The Configuration of the connection, built by Connection.create() when not built yet. */
	Configuration getConfiguration() {
		if (connection.getConfig() == null) {
			connection.create();
		}
		return connection.getConfig();
	}

	/** Opens an HBase connection; the caller closes it. */
	org.apache.hadoop.hbase.client.Connection openHBaseConnection() throws IOException {
		return ConnectionFactory.createConnection(getConfiguration());
	}

	/** Families to be created with the table (by create and the pre-split variants). */
	public void addColumnFamilies(MetaColumnFamily... families) {
		columnFamilies.addAll(Arrays.asList(families));
	}

	public boolean exists() throws IOException {
		try (org.apache.hadoop.hbase.client.Connection hconn = openHBaseConnection(); Admin admin = hconn.getAdmin()) {
			return admin.tableExists(getTableName());
		}
	}

	/** Creates the table, in one region, with the added families. */
	public void create() throws IOException {
		createTable(null, null, 0, null);
	}

	/** Creates the table with numberOfRegions regions splitting startKey..endKey evenly (at least 3). */
	public void createWithDefaultPreSplit(byte[] startKey, byte[] endKey, int numberOfRegions) throws IOException {
		createTable(startKey, endKey, numberOfRegions, null);
	}

	/** Creates the table with the given split keys (n keys give n + 1 regions). */
	public void createWithCustomPreSplit(byte[][] splitKeys) throws IOException {
		createTable(null, null, 0, splitKeys);
	}

	private void createTable(byte[] startKey, byte[] endKey, int numberOfRegions, byte[][] splitKeys) throws IOException {
		if (columnFamilies.isEmpty()) {
			throw new IOException("Table " + name + " has no column family to create it with");
		}
		HTableDescriptor desc = new HTableDescriptor(getTableName());
		for (MetaColumnFamily cf : columnFamilies) {
			desc.addFamily(cf.toDescriptor());
		}
		try (org.apache.hadoop.hbase.client.Connection hconn = openHBaseConnection(); Admin admin = hconn.getAdmin()) {
			if (splitKeys != null) {
				admin.createTable(desc, splitKeys);
			} else if (startKey != null) {
				admin.createTable(desc, startKey, endKey, numberOfRegions);
			} else {
				admin.createTable(desc);
			}
			logger.debug("created table " + name);
		}
	}

	/** Disables and deletes the table; does nothing when it does not exist. */
	public void dropHTable() throws IOException {
		try (org.apache.hadoop.hbase.client.Connection hconn = openHBaseConnection(); Admin admin = hconn.getAdmin()) {
			TableName tn = getTableName();
			if (!admin.tableExists(tn)) {
				logger.debug("table " + name + " does not exist, nothing to drop");
				return;
			}
			if (admin.isTableEnabled(tn)) {
				admin.disableTable(tn);
			}
			admin.deleteTable(tn);
		}
	}

	/** The families of the table as it is in HBase (name, versions, compression), in name order. */
	public List<MetaColumnFamily> getColumnFamilyInfo() throws IOException {
		List<MetaColumnFamily> result = new ArrayList<MetaColumnFamily>();
		try (org.apache.hadoop.hbase.client.Connection hconn = openHBaseConnection(); Admin admin = hconn.getAdmin()) {
			HTableDescriptor desc = admin.getTableDescriptor(getTableName());
			for (HColumnDescriptor hcd : desc.getColumnFamilies()) {
				result.add(MetaColumnFamily.fromDescriptor(hcd));
			}
		}
		return result;
	}

	/**
	 * Writes the family's versions and compression to the existing family of that name, keeping its
	 * other settings (an online schema change).
	 */
	public void updateColumnFamily(MetaColumnFamily cf) throws IOException {
		try (org.apache.hadoop.hbase.client.Connection hconn = openHBaseConnection(); Admin admin = hconn.getAdmin()) {
			HTableDescriptor desc = admin.getTableDescriptor(getTableName());
			HColumnDescriptor hcd = desc.getFamily(org.apache.hadoop.hbase.util.Bytes.toBytes(cf.getName()));
			if (hcd == null) {
				throw new IOException("Table " + name + " has no column family " + cf.getName());
			}
			admin.modifyColumn(getTableName(), cf.applyTo(new HColumnDescriptor(hcd)));
		}
	}
}
