package examples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.util.ShutdownHookManager;

/**
 * The host for the project's region coprocessors: HBase 1.7.2 from HBaseTestingUtility's mini
 * cluster (HDFS, ZooKeeper, one master, one region server) with the coprocessors registered, plus a
 * one-node YARN for MapReduce jobs. Writes the client configuration (HBase + HDFS + YARN) to the file
 * named by the first argument, and its process id to that name + ".pid", and runs until stopped
 * (Ctrl-C or kill); a shutdown hook stops the clusters and deletes both files.
 *
 * Clients read the file with {@code conf.addResource(new Path(file))}.
 */
public class HostLauncher {

	/** The region coprocessors the region server loads. */
	static final String REGION_COPROCESSORS =
			"com.welderio.hbase.hive.coprocessor.BaseHiveQLEndpoint,"
			+ "com.welderio.hbase.coprocessor.endpoint.LogLevelModifierEndpoint,"
			+ "com.welderio.hbase.coprocessor.endpoint.WelderioHBaseCoprocessorEndpoint";

	/** What child JVMs (MapReduce application master and tasks) need on JDK 17. */
	static final String CHILD_JAVA_OPTS = "-Xmx512m --add-opens=java.base/java.lang=ALL-UNNAMED"
			+ " --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED";

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: HostLauncher <client configuration file to write>");
			System.exit(2);
		}
		try {
			start(new File(args[0]).getAbsoluteFile());
		} catch (Throwable t) {
			// the clusters' threads would otherwise keep the JVM up after a failed start
			t.printStackTrace();
			System.exit(1);
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	private static void start(final File siteFile) throws Exception {
		final File pidFile = new File(siteFile.getPath() + ".pid");

		final HBaseTestingUtility util = new HBaseTestingUtility();
		Configuration conf = util.getConfiguration();
		conf.set("hbase.coprocessor.region.classes", REGION_COPROCESSORS);
		util.startMiniCluster();

		Configuration mrConf = new Configuration(util.getConfiguration());
		mrConf.set("yarn.app.mapreduce.am.command-opts", CHILD_JAVA_OPTS);
		mrConf.set("mapreduce.map.java.opts", CHILD_JAVA_OPTS);
		mrConf.set("mapreduce.reduce.java.opts", CHILD_JAVA_OPTS);
		mrConf.setBoolean("yarn.nodemanager.vmem-check-enabled", false);
		final MiniMRYarnCluster mrCluster = new MiniMRYarnCluster("welderio-host", 1);
		mrCluster.init(mrConf);
		mrCluster.start();

		// Before FileSystem's own hook closes the file systems the clusters still use.
		ShutdownHookManager.get().addShutdownHook(new Runnable() {
			public void run() {
				System.out.println("HostLauncher: stopping");
				try {
					mrCluster.stop();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					util.shutdownMiniCluster();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				siteFile.delete();
				pidFile.delete();
				System.out.println("HostLauncher: stopped");
			}
		}, FileSystem.SHUTDOWN_HOOK_PRIORITY + 10);

		Configuration clientConf = new Configuration(mrCluster.getConfig());
		clientConf.set("mapreduce.framework.name", "yarn");
		File tmp = new File(siteFile.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			clientConf.writeXml(out);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(siteFile)) {
			throw new IllegalStateException("cannot write " + siteFile);
		}
		// the launcher's own process id, for `kill`: killing mvn exec:exec does not stop its child
		OutputStream pid = new FileOutputStream(pidFile);
		try {
			pid.write((ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + "\n").getBytes("UTF-8"));
		} finally {
			pid.close();
		}
		System.out.println("HostLauncher: ready; ZooKeeper port "
				+ clientConf.get("hbase.zookeeper.property.clientPort") + ", HDFS "
				+ clientConf.get("fs.defaultFS") + ", YARN " + clientConf.get("yarn.resourcemanager.address")
				+ "; client configuration in " + siteFile + "; stop with Ctrl-C or kill $(cat " + pidFile + ")");
	}
}
