/*
 * Runs one HBASE-route load on a MiniMRYarnCluster beside the HBase mini cluster, because the
 * status calls read the job list from YARN. The load uses BulkloadRoutesTest's helpers. The test
 * then checks both BulkloadInvoker.getStatus and BulkloadObserver.getJobStatus for that one job.
 */
package com.welderio.hbase.bulkload;

import static org.junit.Assert.assertEquals;

import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job list is read from YARN (the local job runner keeps none), so the load runs on a
 * MiniMRYarnCluster.
 */
public class BulkloadStatusTest {

	private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

	/**
	 * Opens these JDK packages to reflection in the application master's and tasks' JVMs, which
	 * the cluster starts apart from this one; they are added to each set of java options below.
	 */
	private static final String OPENS = " --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED"
			+ " --add-opens=java.base/sun.nio.ch=ALL-UNNAMED";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MiniMRYarnCluster yarn;

	private static Connection connection;

	@BeforeClass
	public static void start() throws Exception {
		UTIL.startMiniCluster();
		// A copy, so the child JVM options do not change UTIL's own configuration.
		Configuration conf = new Configuration(UTIL.getConfiguration());
		conf.set("yarn.app.mapreduce.am.command-opts", "-Xmx512m" + OPENS);
		conf.set("mapreduce.map.java.opts", "-Xmx512m" + OPENS);
		conf.set("mapreduce.reduce.java.opts", "-Xmx512m" + OPENS);
		// One node manager is enough for this single small job.
		yarn = new MiniMRYarnCluster("bulkload", 1);
		yarn.init(conf);
		yarn.start();
		// yarn.getConfig carries the started cluster's addresses; setting the framework to yarn
		// sends the load's job there rather than to the local runner.
		Configuration yarnConf = new Configuration(yarn.getConfig());
		yarnConf.set("mapreduce.framework.name", "yarn");
		connection = new Connection(yarnConf);
		connection.setRegisterCoprocessorHdfsPath(yarnConf.get(Connection.nameNodeHostPortString));
	}

	@AfterClass
	public static void stop() throws Exception {
		// YARN stops first, while the HBase cluster is still up.
		yarn.stop();
		UTIL.shutdownMiniCluster();
	}

	@Test
	public void statusReportsTheLoadJobFromTheCluster() throws Exception {
		FileInfoBean file = BulkloadRoutesTest.file(tmp.getRoot(), BulkFile.BulkFileType.CSV, "status.csv", "r1,Ann\nr2,Bob\n", ",", false);
		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		invoker.doBulkload(file, BulkloadRoutesTest.table("status", "", Compression.Algorithm.NONE),
				BulkloadRoutesTest.bulk(BulkloadDelivery.BulkloadType.HBASE, "load_status", new BulkColumn("id", true),
						new BulkColumn("cf:name", false)));
		assertEquals(2, UTIL.countRows(TableName.valueOf("status")));

		// Both paths are tmp's root, the log and info paths that file() set for the load. Only one
		// job ran on this fresh YARN cluster, so exactly one status is expected.
		List<BulkloadStatus> statuses = invoker.getStatus(tmp.getRoot().getPath(), tmp.getRoot().getPath(), 5);
		assertEquals(1, statuses.size());
		BulkloadStatus status = statuses.get(0);
		assertEquals("load_status", status.getJobName());
		assertEquals(BulkloadObserver.SUCCEEDED, status.getJobStatus());
		assertEquals(BulkloadObserver.COMPLETE, status.getFileStatus());
		assertEquals(BulkloadObserver.PASS, status.getSplitStatus());
		assertEquals(BulkloadObserver.SUCCEEDED, new BulkloadObserver(connection).getJobStatus("load_status").getJobStatus());
	}
}
