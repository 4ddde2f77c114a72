/*
 * Runs HareQL queries end to end against a two-region HBase mini cluster whose regions load the
 * BaseHiveQLEndpoint coprocessor. The query client is in memory mode, so region results travel
 * over RPC to a DataDeliverServer rather than through files. setUp loads ten rows once for the
 * whole class and builds the shared client. Each test builds its CriteriaBean with criteria and
 * adds WHERE steps with where. It then either runs a whole query through the client or drives the
 * first phase against a server that it opens and closes itself. A query's blocks are taken from a
 * server under the criteria's execute SQL string.
 */
package com.welderio.hbase.hive.coprocessor;

import static com.welderio.hbase.hive.client.HareQueryClientTest.column;
import static com.welderio.hbase.hive.client.HareQueryClientTest.meta;
import static com.welderio.hbase.hive.client.HareQueryClientTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welderio.HareQLConfiguration;
import com.welderio.hadoop.rpc.deliver.DataDeliverServer;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;
import com.welderio.hbase.hive.client.HareQueryClient;
import com.welderio.hbase.hive.client.HareQueryClient.QueryResult;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.composite.RPCOutputComposite;
import com.welderio.xml.coder.HareXMLEncoder;

/**
 * Phase 1 in memory through the query client's memory mode: every region of a two-region table
 * sends its rows to the data deliver server, and the client merges them and applies having, order
 * by and limit.
 */
public class InMemoryQueryTest {

	/**
	 * Name of the HBase table, also used as the table name and the metadata key inside every
	 * CriteriaBean built by criteria.
	 */
	private static final String TABLE = "memq";
	private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
	/**
	 * Shared by all tests and closed in tearDown before the cluster shuts down.
	 */
	private static HTable table;
	private static HareQueryClient client;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		// This must be set before startMiniCluster, so that the regions opened by createTable load
		// the endpoint.
		UTIL.getConfiguration().set("hbase.coprocessor.region.classes", BaseHiveQLEndpoint.class.getName());
		UTIL.startMiniCluster();
		// The split key r5 puts r0 to r4 in the first region (a 10 and 30, b 20 and 40, c 5) and
		// r5 to r9 in the second (a 50, b 60, c 1 and 2, d 100).
		table = UTIL.createTable(TableName.valueOf(TABLE), new byte[][] { Bytes.toBytes("f") },
				new byte[][] { Bytes.toBytes("r5") });
		String[] depts = { "a", "b", "a", "c", "b", "a", "c", "b", "d", "c" };
		int[] scores = { 10, 20, 30, 5, 40, 50, 1, 60, 100, 2 };
		for (int i = 0; i < depts.length; i++) {
			Put put = new Put(Bytes.toBytes("r" + i));
			put.addColumn(Bytes.toBytes("f"), Bytes.toBytes("dept"), Bytes.toBytes(depts[i]));
			// Scores are stored as decimal text; the criteria metadata declares score an Integer.
			put.addColumn(Bytes.toBytes("f"), Bytes.toBytes("score"), Bytes.toBytes(String.valueOf(scores[i])));
			table.put(put);
		}
		// Guards the split: with a single region, no test would cover merging blocks from several
		// regions.
		assertEquals(2, table.getRegionLocations().size());
		// A copy, so the memory-mode settings stay out of the cluster configuration that other
		// tests hand to encoders and servers.
		Configuration conf = new Configuration(UTIL.getConfiguration());
		conf.set(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_MEMORY);
		conf.set(HareQLConfiguration.DATADELIVERSERVICEADDRESS, "127.0.0.1");
		// batches of 2 rows, so that a region sends several blocks and a group can come in several
		conf.setInt(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE, 2);
		client = new HareQueryClient(conf, TABLE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (table != null) {
			table.close();
		}
		UTIL.shutdownMiniCluster();
	}

	/** SELECT dept, SUM(score), COUNT(score) ... GROUP BY dept HAVING SUM(score) > 10 ORDER BY SUM(score) LIMIT 2 */
	@Test
	public void groupByHavingOrderByLimit() throws Exception {
		CriteriaBean criteria = criteria("SELECT dept, SUM(score), COUNT(score) FROM memq GROUP BY dept"
				+ " HAVING SUM(score) > 10 ORDER BY SUM(score) LIMIT 2",
				column("dept"), column("sum", "score", "TOK_FUNCTION"), column("count", "score", "TOK_FUNCTION"));
		criteria.getGroupByColumns().add(column("dept"));
		// The HAVING tokens come in post order: first the operand pair C, 1 (the same pair the
		// ORDER BY column uses), then 10, then the operator.
		criteria.getHavingColumns().addAll(Arrays.asList(Arrays.asList("C", "1"), Arrays.asList("10"), Arrays.asList(">")));
		ColumnBean orderBy = column("C", "1");
		orderBy.setSequence("ASC");
		criteria.getOrderByColumns().add(orderBy);
		criteria.setLimitNumber(2);

		// a (90), b (120) and c (8) have rows in both regions, d (100) only in the second; c fails
		// the having
		QueryResult result = client.queryInMemory(criteria);
		// The client names an aggregate head as the upper-case function with its column in
		// parentheses.
		assertEquals(Arrays.asList("dept", "SUM(score)", "COUNT(score)"), result.heads);
		// Ascending order of the sums that pass gives a 90, d 100, b 120, and LIMIT 2 cuts b; 3
		// and 1 are the row counts of a and d.
		assertEquals(Arrays.asList("a|90|3", "d|100|1"), rows(result));
	}

	/** SELECT dept, score FROM memq WHERE score > 25, from the CriteriaBean XML file */
	@Test
	public void whereSelect() throws Exception {
		CriteriaBean criteria = criteria("SELECT dept, score FROM memq WHERE score > 25", column("dept"), column("score"));
		where(criteria, "25");
		// client.query takes a criteria file path, so the bean is first written there with
		// HareXMLEncoder.
		File file = folder.newFile();
		new HareXMLEncoder(UTIL.getConfiguration(), file.toURI().toString()).toXML(criteria);
		// Scores above 25 sit in r2, r4, r5, r7 and r8; with no ORDER BY, the expected list
		// follows row-key order through the first region and then the second.
		assertEquals(Arrays.asList("a|30", "b|40", "a|50", "b|60", "d|100"), rows(client.query(file.getPath())));
	}

	@Test
	public void whereMatchingNoRowDeliversNoRow() throws Exception {
		CriteriaBean criteria = criteria("SELECT dept, score FROM memq WHERE score > 1000", column("dept"), column("score"));
		where(criteria, "1000");
		// Port 0 is passed, and the bound address is read back from getAddress.
		DataDeliverServer server = new DataDeliverServer(UTIL.getConfiguration(), "127.0.0.1", 0);
		try {
			// There is one answer per region; FINISH from both shows that a region matching no row
			// still completes.
			Map<byte[], String> answers = client.runFirstPhaseInMemory(table, criteria, server.getAddress());
			assertEquals(Arrays.asList("FINISH", "FINISH"), new ArrayList<String>(answers.values()));
			// Any block that does arrive must be empty; the loop also passes when none arrive.
			for (ResultBean block : server.takeRows(criteria.getExecuteSql())) {
				assertTrue(block.getResultMap().isEmpty());
			}
		} finally {
			// Closed in finally so that a failed assertion does not leave the server bound.
			server.close();
		}
	}

	@Test
	public void failedDeliveryAnswersAnError() throws Exception {
		CriteriaBean criteria = criteria("SELECT dept, score FROM memq WHERE score > 25", column("dept"), column("score"));
		where(criteria, "25");
		// a Hadoop RPC server that does not serve the data deliver protocol
		InetSocketAddress nameNode = UTIL.getDFSCluster().getNameNode().getNameNodeAddress();
		try {
			// The name node accepts RPC connections but not this protocol, so delivery fails; the
			// first phase must turn that into an IOException rather than answering FINISH.
			client.runFirstPhaseInMemory(table, criteria, nameNode);
			fail("FINISH though no block was delivered");
		} catch (IOException e) {
			// The check reads the cause's text; String.valueOf turns a null cause into "null"
			// instead of throwing, and the same text serves as the assertion message.
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("A result block was not delivered"));
		}
	}

	/** An RPCOutputComposite made from a configuration delivers to the server that it names */
	@Test
	public void outputFromConfigurationDelivers() throws Exception {
		DataDeliverServer server = new DataDeliverServer(UTIL.getConfiguration(), "127.0.0.1", 0);
		try {
			Configuration conf = new Configuration(UTIL.getConfiguration());
			// Only this address and port, taken from the configuration, tell the composite where
			// to deliver.
			conf.set(HareQLConfiguration.DATADELIVERSERVICEADDRESS, "127.0.0.1");
			conf.setInt(HareQLConfiguration.DATADELIVERSERVICEPORT, server.getAddress().getPort());
			CriteriaBean criteria = criteria("SELECT dept FROM memq", column("dept"));
			ResultBean block = new ResultBean();
			// An empty sorted map is enough, since the test only counts the blocks that arrive.
			block.setResultMap(new TreeMap<String, List<HareCell>>());
			RpcThreadListener listener = new RpcThreadListener();
			new RPCOutputComposite(conf, criteria, block, null, "t1", listener).operation();
			// operation returns before delivery is known to be done, so the test waits on the
			// listener's monitor. The loop rechecks isAllComplete after each wake-up, which relies
			// on the listener being notified once all sends finish.
			synchronized (listener) {
				while (!listener.isAllComplete()) {
					listener.wait();
				}
			}
			// Rethrows a failure recorded during delivery, so a failed send fails the test here
			// rather than at the count below.
			listener.throwFailure();
			assertEquals(1, server.takeRows(criteria.getExecuteSql()).size());
		} finally {
			server.close();
		}
	}

	/**
	 * Adds one condition "score > bound" as a filter step: operator, column, column token, bound.
	 * score is also listed as a required column.
	 */
	private static void where(CriteriaBean criteria, String bound) {
		criteria.getWhereConditionFilter().add(new ArrayList<String>(Arrays.asList(">", "score", "TOK_TABLE_OR_COL", bound)));
		criteria.getWhereCoditionRequiredColumns().add("score");
	}

	/**
	 * Builds the minimal criteria the coprocessor reads: SQL text, table memq, result columns in
	 * the given order, family f, and metadata mapping each column to its qualified name and Java
	 * type.
	 */
	private static CriteriaBean criteria(String sql, ColumnBean... resultColumns) {
		CriteriaBean criteria = new CriteriaBean();
		criteria.setExecuteSql(sql);
		TableBean tableBean = new TableBean();
		tableBean.setTableName(TABLE);
		criteria.getTableName().add(tableBean);
		criteria.getResultColumns().addAll(Arrays.asList(resultColumns));
		criteria.getHbaseColumnFamily().add("f");
		Map<String, Map<String, String>> columns = new LinkedHashMap<String, Map<String, String>>();
		columns.put("dept", meta("f:dept", String.class.getName()));
		columns.put("score", meta("f:score", Integer.class.getName()));
		criteria.getMetaDataType().put(TABLE, columns);
		return criteria;
	}
}
