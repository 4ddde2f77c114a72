/*
 * Tests the column meta table service and the task queue service on one HBase mini cluster. The
 * metaTable step makes sure the meta table exists before each test, since one test drops and
 * recreates it. The helpers turn "family:qualifier:datatype" strings into RowDataBeans and back,
 * sorted, so checks do not depend on scan order. Each test uses its own table names and drops its
 * data, so rows left by one test do not reach another.
 */
package com.welderio.hbase.metastore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.bean.WeldeRioTaskQueueBean;
import com.welderio.hbaseclient.core.Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The column meta table service (WeldeRioMetaService) and the task queue service
 * (WeldeRioTaskQueueService) on one mini cluster, through the services as their caller uses them.
 */
public class MetastoreServicesTest {
	private static HBaseTestingUtility util;
	private static Connection conn;

	@BeforeClass
	public static void startCluster() throws Exception {
		util = new HBaseTestingUtility();
		util.startMiniCluster();
		// A copy of the cluster's configuration, shared by every test.
		conn = new Connection(new Configuration(util.getConfiguration()));
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		util.shutdownMiniCluster();
	}

	/**
	 * metaTableCreateExistsDrop drops this table, so it is created again whenever missing.
	 */
	@Before
	public void metaTable() throws Exception {
		WeldeRioMetaService meta = new WeldeRioMetaService();
		if (!meta.IsHBaseMetaTableExist(conn)) {
			meta.createHBaseMetaTable(conn);
		}
	}

	/**
	 * Splits each "family:qualifier:datatype" on ":"; row key and value stay empty, as the
	 * services take them.
	 */
	private static List<RowDataBean> columns(String... familyQualifierType) {
		List<RowDataBean> list = new ArrayList<RowDataBean>();
		for (String c : familyQualifierType) {
			String[] p = c.split(":");
			list.add(new RowDataBean("", p[0], p[1], "", p[2]));
		}
		return list;
	}

	/**
	 * Sorted so results match in any order; "cf2" comes before "cf:" because '2' sorts below ':'.
	 */
	private static List<String> describe(List<RowDataBean> columns) {
		List<String> list = new ArrayList<String>();
		for (RowDataBean c : columns) {
			list.add(c.getColumnFamily() + ":" + c.getQualifier() + ":" + c.getDatatype());
		}
		Collections.sort(list);
		return list;
	}

	@Test
	public void connectionIsConnectedToTheCluster() throws Exception {
		assertTrue(new Connection(new Configuration(util.getConfiguration())).isConnected());
	}

	@Test
	public void metaTableCreateExistsDrop() throws Exception {
		WeldeRioMetaService meta = new WeldeRioMetaService();
		assertTrue(meta.IsHBaseMetaTableExist(conn));
		meta.dropHBaseMetaTable(conn);
		assertFalse(meta.IsHBaseMetaTableExist(conn));
		meta.createHBaseMetaTable(conn);
		assertTrue(meta.IsHBaseMetaTableExist(conn));
	}

	@Test
	public void columnMetaPutLoadDeleteDrop() throws Exception {
		WeldeRioMetaService meta = new WeldeRioMetaService();
		assertFalse(meta.IsDataExist(conn, "orders"));
		meta.putData(conn, "orders", columns("cf:id:int", "cf:amount:double", "cf2:note:string"));
		assertTrue(meta.IsDataExist(conn, "orders"));
		assertEquals(Arrays.asList("cf2:note:string", "cf:amount:double", "cf:id:int"),
				describe(meta.LoadData(conn, "orders")));

		// Deleting one column leaves the others of the same table.
		meta.deleteData(conn, "orders", columns("cf:id:int"));
		assertEquals(Arrays.asList("cf2:note:string", "cf:amount:double"), describe(meta.LoadData(conn, "orders")));
		// deleteData leaves the marker row, even when no column is left
		meta.deleteData(conn, "orders", columns("cf:amount:double", "cf2:note:string"));
		// With every column deleted, LoadData gives none, yet IsDataExist stays true.
		assertTrue(meta.LoadData(conn, "orders").isEmpty());
		assertTrue(meta.IsDataExist(conn, "orders"));

		meta.putData(conn, "orders", columns("cf:id:int"));
		// dropData, unlike deleteData, removes the table's rows entirely, so IsDataExist turns
		// false.
		meta.dropData(conn, "orders");
		assertTrue(meta.LoadData(conn, "orders").isEmpty());
		assertFalse(meta.IsDataExist(conn, "orders"));
	}

	@Test
	public void columnMetaRowKeyLayout() throws Exception {
		WeldeRioMetaService meta = new WeldeRioMetaService();
		meta.putData(conn, "layout", columns("cf:id:int"));
		List<String> keys = new ArrayList<String>();
		Table table = util.getConnection().getTable(TableName.valueOf(meta.getWeldeRioMetaTableName()));
		// Scans keys from "layout" up to, but not including, "layoutz", which covers this table's
		// rows.
		ResultScanner rs = table.getScanner(new Scan(Bytes.toBytes("layout"), Bytes.toBytes("layoutz")));
		for (Result r : rs) {
			keys.add(Bytes.toString(r.getRow()));
		}
		rs.close();
		table.close();
		// One column gives two rows: the column's own row, and a second with empty fields after
		// the table name. Both keys start with the table name and the separator shown.
		assertEquals(Arrays.asList("layoutq^o^pHare1q^o^pcfq^o^pidq^o^pint", "layoutq^o^pHare2q^o^pq^o^pq^o^p"), keys);
		meta.dropData(conn, "layout");
	}

	@Test
	public void columnMetaDropDataLeavesOtherTables() throws Exception {
		WeldeRioMetaService meta = new WeldeRioMetaService();
		meta.putData(conn, "sales", columns("cf:id:int"));
		// "sales_2024" and "salesq" both start with "sales", and "salesq" also matches the first
		// letter of the key separator. Dropping "sales" must leave them both.
		meta.putData(conn, "sales_2024", columns("cf:day:date"));
		meta.putData(conn, "salesq", columns("cf:q:string"));
		assertEquals(Arrays.asList("cf:id:int"), describe(meta.LoadData(conn, "sales")));

		meta.dropData(conn, "sales");
		assertFalse(meta.IsDataExist(conn, "sales"));
		assertTrue(meta.IsDataExist(conn, "sales_2024"));
		assertEquals(Arrays.asList("cf:day:date"), describe(meta.LoadData(conn, "sales_2024")));
		assertEquals(Arrays.asList("cf:q:string"), describe(meta.LoadData(conn, "salesq")));
		meta.dropData(conn, "sales_2024");
		meta.dropData(conn, "salesq");
	}

	@Test
	public void taskQueuePutChangeDeleteDrop() throws Exception {
		WeldeRioTaskQueueService tasks = new WeldeRioTaskQueueService();
		assertTrue(tasks.IsHBaseMetaTableExist(conn));
		assertFalse(tasks.IsDataExist(conn, "events"));
		// Bean fields in order: table, status, job id, file path, index columns.
		tasks.putData(conn, new WeldeRioTaskQueueBean("events", WeldeRioTaskQueueBean.StatusProcess, "job_7",
				"/in/events.csv", "a,b"));
		assertTrue(tasks.IsDataExist(conn, "events"));

		// changeTaskStatus writes the status alone; the other fields keep their values
		tasks.changeTaskStatus(conn, new WeldeRioTaskQueueBean("events", WeldeRioTaskQueueBean.StatusFailed, "x", "y", "z"));
		WeldeRioTaskQueueBean bean = tasks.LoadData(conn, "events");
		assertEquals("events", bean.getTableName());
		assertEquals(WeldeRioTaskQueueBean.StatusFailed, bean.getStatus());
		assertEquals("job_7", bean.getJobId());
		assertEquals("/in/events.csv", bean.getFilePath());
		assertEquals("a,b", bean.getIndexColumns());

		// Only the index columns change; the trailing comma in "c1,c2," yields no empty third
		// column.
		tasks.changeTaskIndexColumns(conn, new WeldeRioTaskQueueBean("events", "Complete", "x", "y", "c1,c2,"));
		assertEquals(Arrays.asList("c1", "c2"), tasks.getTaskIndexColumns(conn, "events"));
		assertEquals(WeldeRioTaskQueueBean.StatusFailed, tasks.getTaskStatus(conn, "events"));

		// Deletes the named fields only: they then read as empty, while the file path and the task
		// itself remain.
		tasks.deleteData(conn, "events", Arrays.asList("jobId", "indexColumns"));
		bean = tasks.LoadData(conn, "events");
		assertEquals("", bean.getJobId());
		assertEquals("/in/events.csv", bean.getFilePath());
		assertTrue(tasks.getTaskIndexColumns(conn, "events").isEmpty());
		assertTrue(tasks.IsDataExist(conn, "events"));

		tasks.dropData(conn, "events");
		assertFalse(tasks.IsDataExist(conn, "events"));
	}

	@Test
	public void taskQueueAbsentTask() throws Exception {
		WeldeRioTaskQueueService tasks = new WeldeRioTaskQueueService();
		assertFalse(tasks.IsDataExist(conn, "nosuchtask"));
		// A missing task gives an empty status, no index columns, and a bean with empty fields
		// rather than null.
		assertEquals("", tasks.getTaskStatus(conn, "nosuchtask"));
		assertTrue(tasks.getTaskIndexColumns(conn, "nosuchtask").isEmpty());
		WeldeRioTaskQueueBean bean = tasks.LoadData(conn, "nosuchtask");
		assertEquals("nosuchtask", bean.getTableName());
		assertEquals("", bean.getFilePath());
		assertEquals("", bean.getJobId());
	}
}
