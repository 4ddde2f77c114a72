/*
 * Runs both load routes, HBASE and HFILE, against one HBase mini cluster, with MapReduce on the
 * local job runner. The file, table and bulk helpers turn a test's text and rule into the three
 * beans BulkloadInvoker.doBulkload takes; BulkloadStatusTest reuses them. The hfile test drives
 * JobDriver.main with a client configuration file and a JSON description instead. cell and
 * hdfsText then read back the loaded cells, the bad lines and the result files. Every test loads
 * its own table and job name, so tests can share the cluster in any order.
 */
package com.welderio.hbase.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.mapreduce.JarFinder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both load routes on one mini cluster, MapReduce in the local job runner.
 */
public class BulkloadRoutesTest {

	/**
	 * Runs HBase, HDFS and ZooKeeper in this JVM; the loader and the read-back helpers go through
	 * this one cluster.
	 */
	private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Connection connection;

	@BeforeClass
	public static void start() throws Exception {
		UTIL.startMiniCluster();
		Configuration conf = UTIL.getConfiguration();
		// conf is UTIL's own configuration, not a copy, so these settings also reach client.xml in
		// the hfile test; JobDriver then runs locally too and writes its index files to tmp's
		// root.
		conf.set("mapreduce.framework.name", "local");
		// the index stand-in's folder
		conf.set(Connection.SolrZKHosts, tmp.getRoot().getPath());
		connection = new Connection(conf);
		// Coprocessor jars are registered under the mini cluster's name node address, read from
		// the same configuration.
		connection.setRegisterCoprocessorHdfsPath(conf.get(Connection.nameNodeHostPortString));
	}

	@AfterClass
	public static void stop() throws Exception {
		UTIL.shutdownMiniCluster();
	}

	/**
	 * Writes content to a local file in folder and describes it as a LOCAL source; the log and
	 * info paths both point at folder, which getStatus in BulkloadStatusTest reads back.
	 */
	static FileInfoBean file(File folder, BulkFile.BulkFileType type, String name, String content, String separator,
			boolean header) throws Exception {
		File local = new File(folder, name);
		Files.write(local.toPath(), content.getBytes(StandardCharsets.UTF_8));
		FileInfoBean file = new FileInfoBean();
		file.setFileType(type);
		file.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
		file.setFilePath(local.getPath());
		file.setSeparator(separator);
		file.setExistHeader(header);
		file.setLogFilePath(folder.getPath());
		file.setInfoFilePath(folder.getPath());
		return file;
	}

	/**
	 * One family named cf and no pre-split. An empty keyRule leaves the row key to a column
	 * flagged as key.
	 */
	static TableInfoBean table(String name, String keyRule, Compression.Algorithm compression) {
		TableInfoBean table = new TableInfoBean();
		table.setTableName(name);
		MetaColumnFamily cf = new MetaColumnFamily("cf");
		table.setCfList(Arrays.asList(cf));
		table.setKeyDesignRule(keyRule);
		table.setCompression(compression);
		table.setPreSplitAlgo(BulkTable.PreSplitAlgo.NONE);
		return table;
	}

	/**
	 * Every load skips bad lines rather than failing, and stamps its cells with time 1000.
	 */
	static BulkInfoBean bulk(BulkloadDelivery.BulkloadType type, String jobName, BulkColumn... columns) {
		BulkInfoBean bulk = new BulkInfoBean();
		bulk.setBulkloadType(type);
		bulk.setJobName(jobName);
		bulk.setColumns(Arrays.asList(columns));
		bulk.setSkipBadLine(true);
		bulk.setTimestamp(1000L);
		// JarFinder finds or builds a jar holding CsvBulkloadMapper, so the job's tasks get the
		// loader's classes.
		bulk.setJarPath(JarFinder.getJar(CsvBulkloadMapper.class));
		return bulk;
	}

	/**
	 * Reads one cell of family cf; each call opens and closes its own table handle.
	 */
	private static String cell(String table, String row, String qualifier) throws Exception {
		Table t = UTIL.getConnection().getTable(TableName.valueOf(table));
		Result result = t.get(new Get(Bytes.toBytes(row)));
		t.close();
		return Bytes.toString(result.getValue(Bytes.toBytes("cf"), Bytes.toBytes(qualifier)));
	}

	/**
	 * Joins the text of every file listed under path. Each file is read whole, as one array sized
	 * from its length, which only fits the small files these tests write.
	 */
	private static String hdfsText(Path path) throws Exception {
		FileSystem fs = UTIL.getTestFileSystem();
		StringBuilder text = new StringBuilder();
		for (org.apache.hadoop.fs.FileStatus status : fs.listStatus(path)) {
			byte[] bytes = new byte[(int) status.getLen()];
			fs.open(status.getPath()).readFully(bytes);
			text.append(new String(bytes, StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	@Test
	public void hbaseRouteLoadsCsvWithHeaderByKeyColumnAndSkipsBadLines() throws Exception {
		// The header line is skipped. r1's quoted city keeps its comma, and the empty line, the
		// two-field "bad,line" and r3's unclosed quote are all bad lines. That leaves r1 and r2.
		FileInfoBean file = file(tmp.getRoot(), BulkFile.BulkFileType.CSV, "people.csv",
				"id,name,city\nr1,Ann,\"Oslo, N\"\n\nr2,Bob,Tromsø\nbad,line\nr3,\"Eve\n", ",", true);
		new BulkloadInvoker(connection).doBulkload(file, table("people", "", Compression.Algorithm.NONE),
				bulk(BulkloadDelivery.BulkloadType.HBASE, "load_people", new BulkColumn("id", true),
						new BulkColumn("cf:name", false), new BulkColumn("city", false)));

		assertEquals("Ann", cell("people", "r1", "name"));
		// a column without a family goes to the first family
		assertEquals("Oslo, N", cell("people", "r1", "city"));
		assertEquals("Tromsø", cell("people", "r2", "city"));
		// Exactly the two good lines became rows, so no bad line reached the table.
		assertEquals(2, UTIL.countRows(TableName.valueOf("people")));
		// Bad lines of the HBASE route are gathered under this folder, named by the job name.
		String badLines = hdfsText(new Path("/tmp/.hare/bkload/temp/badline/load_people"));
		assertTrue(badLines.contains("bad,line"));
		// an empty line and an unclosed quote are bad lines too
		assertTrue(badLines.contains("r3,\"Eve"));
	}

	/**
	 * ">_<Nothing>_<" holds no known rule, and no column is flagged as key, so the load cannot
	 * make row keys and must fail.
	 */
	@Test(expected = JobDriver.JobDriverException.class)
	public void hbaseRouteFailsWhenTheKeyRuleHasNoRule() throws Exception {
		FileInfoBean file = file(tmp.getRoot(), BulkFile.BulkFileType.NORMAL_TEXT, "towns.txt", "Ann|Oslo\n", "|", false);
		new BulkloadInvoker(connection).doBulkload(file, table("towns", ">_<Nothing>_<", Compression.Algorithm.NONE),
				bulk(BulkloadDelivery.BulkloadType.HBASE, "load_towns", new BulkColumn("cf:name", false),
						new BulkColumn("cf:city", false)));
	}

	@Test
	public void hbaseRouteLoadsTextByRuleChain() throws Exception {
		FileInfoBean file = file(tmp.getRoot(), BulkFile.BulkFileType.NORMAL_TEXT, "cities.txt", "Ann|Oslo\nBob|Rome\n",
				"|", false);
		// The rule parts join with "_": Prefix!P gives "P" and Columns!cf:name gives the name, so
		// line "Ann|Oslo" gets key P_Ann.
		new BulkloadInvoker(connection).doBulkload(file,
				table("cities", ">_<Prefix!P>_<Columns!cf:name>_<", Compression.Algorithm.NONE),
				bulk(BulkloadDelivery.BulkloadType.HBASE, "load_cities", new BulkColumn("cf:name", false),
						new BulkColumn("cf:city", false)));

		assertEquals("Ann", cell("cities", "P_Ann", "name"));
		assertEquals("Rome", cell("cities", "P_Bob", "city"));
	}

	/**
	 * The schema file lists only cf:item, so the index documents hold cf:item and the key column
	 * as id, never qty.
	 */
	@Test
	public void hfileRouteThroughJobDriverLoadsCsvIntoPreSplitTableAndIndexesIt() throws Exception {
		File folder = tmp.newFolder();
		// The schema file goes to tmp's root, the folder set under Connection.SolrZKHosts in
		// start.
		Files.write(new File(tmp.getRoot(), "orders.schema").toPath(), "cf:item\n".getBytes(StandardCharsets.UTF_8));
		File config = new File(folder, "client.xml");
		FileOutputStream out = new FileOutputStream(config);
		UTIL.getConfiguration().writeXml(out);
		out.close();
		File description = new File(folder, "load.json");
		// Custom pre-split at row key range "m" splits the table in two, and doIndexJob asks for
		// the index after the load. Bad lines go to bkResultFilePath.
		Files.write(description.toPath(), ("{\"file\":{\"fileType\":\"CSV\",\"fileLocation\":\"LOCAL\","
				+ "\"filePath\":\"" + new File(folder, "orders.csv") + "\",\"separator\":\",\",\"existHeader\":true,"
				+ "\"bkResultFilePath\":\"/results/load_orders\",\"logFilePath\":\"" + folder + "\",\"infoFilePath\":\"" + folder + "\"},"
				+ "\"table\":{\"tableName\":\"orders\",\"cfList\":[{\"name\":\"cf\",\"versions\":1}],\"compression\":\"NONE\",\"keyDesignRule\":\"\","
				+ "\"preSplit\":true,\"preSplitAlgo\":\"Custom\",\"rowKeyRange\":\"m\"},"
				+ "\"bulk\":{\"bulkloadType\":\"HFILE\",\"jobName\":\"load_orders\",\"skipBadLine\":true,\"doIndexJob\":true,"
				+ "\"jarPath\":\"" + JarFinder.getJar(CsvBulkloadMapper.class) + "\","
				+ "\"columns\":[{\"name\":\"id\",\"isKey\":true},{\"name\":\"cf:item\"},{\"name\":\"cf:qty\"}]}}")
				.getBytes(StandardCharsets.UTF_8));
		// "oops" has one field where three are needed, so it is a bad line.
		Files.write(new File(folder, "orders.csv").toPath(), "id,item,qty\na1,pen,2\nz9,ink,5\noops\n".getBytes(StandardCharsets.UTF_8));

		// Arguments: the command, the client configuration file, then the load description.
		JobDriver.main(new String[] {"load", config.getPath(), description.getPath()});

		// The split at "m" puts a1 and z9 in different regions.
		assertEquals(2, UTIL.getHBaseAdmin().getTableRegions(TableName.valueOf("orders")).size());
		assertEquals("pen", cell("orders", "a1", "item"));
		assertEquals("5", cell("orders", "z9", "qty"));
		assertEquals(2, UTIL.countRows(TableName.valueOf("orders")));
		// In the HFILE route the bad line lands in the result path given in the description.
		assertTrue(hdfsText(new Path("/results/load_orders")).contains("oops"));
		List<String> index = Files.readAllLines(new File(tmp.getRoot(), "orders.index").toPath());
		// The keys in each document are sorted, so cf:item comes before id, and documents stay in
		// the order their lines were read.
		assertEquals(Arrays.asList("{\"cf:item\":\"pen\",\"id\":\"a1\"}", "{\"cf:item\":\"ink\",\"id\":\"z9\"}"), index);
	}

	/**
	 * The table already exists with family cf, and the load asks for GZ. The loader must change
	 * the existing family rather than create the table.
	 */
	@Test
	public void hfileRouteLoadsTextByRuleChainIntoExistingTableAndAltersIt() throws Exception {
		HareTable existing = new HareTable(connection, "items");
		existing.addColumnFamilies(new MetaColumnFamily("cf"));
		existing.create();
		FileInfoBean file = file(tmp.getRoot(), BulkFile.BulkFileType.NORMAL_TEXT, "items.txt", "pen;2\nink;5\n", ";", false);
		new BulkloadInvoker(connection).doBulkload(file,
				table("items", ">_<Prefix!T>_<AutoNum!1!0001>_<", Compression.Algorithm.GZ),
				bulk(BulkloadDelivery.BulkloadType.HFILE, "load_items", new BulkColumn("cf:item", false),
						new BulkColumn("cf:qty", false)));

		assertEquals(Compression.Algorithm.GZ, existing.getColumnFamilyInfo().get(0).getCompression());
		// AutoNum!1!0001 adds the step 1 before each line's use: "0001" becomes 0002 for pen, then
		// 0003 for ink, keeping four digits.
		assertEquals("pen", cell("items", "T_0002", "item"));
		assertEquals("5", cell("items", "T_0003", "qty"));
	}
}
