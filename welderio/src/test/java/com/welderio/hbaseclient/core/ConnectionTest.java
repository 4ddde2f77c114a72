/*
 * Checks how Connection writes endpoint and Kerberos settings into a Hadoop Configuration, reads
 * them back from one, and keeps named entries in the host info XML file. Before each test the
 * HostInfoXml file property is pointed at a fresh temporary file, and after each test it is
 * cleared, so save, edit and delete touch only that file. yarnConnection supplies a complete YARN
 * setup, from which the tests change one field at a time.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file HostInfoXml writes to; tests read it back as text to check entries.
	 */
	private File hostFile;

	@Before
	public void pointHostFileAtTemp() {
		hostFile = new File(folder.getRoot(), "hostinfo.xml");
		// A system property holds for the whole JVM, hence it is cleared in clearHostFileSetting.
		System.setProperty(HostInfoXml.HOSTINFO_FILE_PROPERTY, hostFile.getPath());
	}

	@After
	public void clearHostFileSetting() {
		System.clearProperty(HostInfoXml.HOSTINFO_FILE_PROPERTY);
	}

	private static Connection yarnConnection() {
		Connection connection = new Connection("zk1,zk2", "2181");
		connection.setNameNodeHostPort("hdfs://nn:8020");
		connection.setRmAddressHostPort("rm:8032");
		connection.setRmAdminAddressHostPort("rm:8033");
		connection.setRmResourceTrackerAddressHostPort("rm:8031");
		connection.setRmSchedulerAddressHostPort("rm:8030");
		connection.setMrJobhistoryAddress("jh:10020");
		// Of the seven principal arguments, the tests check the HBase master and YARN resource
		// manager principals, and that the name node principal stays unset.
		connection.setKerberosPrincipal(new KerberosPrincipal("hbase/_HOST@R", "hbase/_HOST@R", null, null, null, "yarn/_HOST@R", null));
		return connection;
	}

	@Test
	public void createWritesEndpointAndYarnSettings() {
		Connection connection = yarnConnection();
		connection.create();
		Configuration config = connection.getConfig();

		assertEquals("zk1,zk2", config.get(Connection.zookeeperHostString));
		assertEquals("2181", config.get(Connection.zookeeperPortString));
		assertEquals("hdfs://nn:8020", config.get(Connection.nameNodeHostPortString));
		assertEquals("yarn", config.get(Connection.RMMRframeworkname));
		assertEquals("mapreduce_shuffle", config.get(Connection.YarnNodemanagerAuxServices));
		// create leaves this key unset.
		assertNull(config.get(Connection.MapReduceShuffleAuxServiceValue));
		assertEquals("rm:8032", config.get(Connection.RMAddressHostPortString));
		assertEquals("hbase/_HOST@R", config.get(AbstractConnection.HbaseMasterPrincipalString));
		assertEquals("yarn/_HOST@R", config.get(AbstractConnection.YarnResourceMgrPrincipalString));
		assertNull(config.get(AbstractConnection.DfsNameNodePrincipalString));

		// A Connection built from that Configuration reads the same endpoints and principals back.
		Connection fromConfig = new Connection(config);
		assertEquals("mapreduce_shuffle", fromConfig.getYarnNodeManagerAuxServices());
		assertEquals("rm:8030", fromConfig.getRmSchedulerAddressHostPort());
		assertEquals("yarn/_HOST@R", fromConfig.getKerberosPrincipal().getYarnResourceMgrPrincipal());
		fromConfig.create();
		// Identity, not equality: create on a Connection built from a Configuration keeps that
		// same instance.
		assertTrue(fromConfig.getConfig() == config);
	}

	@Test
	public void yarnSettingsNeedAllResourceManagerAddresses() {
		Connection connection = yarnConnection();
		// With the admin address missing, create writes neither the resource manager address nor
		// the shuffle aux service.
		connection.setRmAdminAddressHostPort(null);
		connection.create();
		assertFalse("rm:8032".equals(connection.getConfig().get(Connection.RMAddressHostPortString)));
		assertFalse("mapreduce_shuffle".equals(connection.getConfig().get(Connection.YarnNodemanagerAuxServices)));
		// new Configuration(false) loads no default resources, so it holds no principal keys and
		// yields no KerberosPrincipal.
		assertNull(new Connection(new Configuration(false)).getKerberosPrincipal());
		// The job history address is optional.
		connection = yarnConnection();
		connection.setMrJobhistoryAddress(null);
		connection.create();
		assertEquals("rm:8032", connection.getConfig().get(Connection.RMAddressHostPortString));
	}

	@Test
	public void saveEditAndDeleteKeepNamedEntries() throws Exception {
		Connection first = new Connection("zk1", "2181");
		first.setName("first");
		first.setJobTrackerHostPort("jt:8021");
		first.setNameNodeHostPort("hdfs://nn1:8020");
		// Each save adds an entry keyed by its name attribute.
		first.save();
		Connection second = new Connection("zk2", "2182");
		second.setName("second");
		second.save();

		String xml = new String(Files.readAllBytes(hostFile.toPath()), "UTF-8");
		assertTrue(xml.contains("name=\"first\"") && xml.contains("hdfs://nn1:8020"));
		assertTrue(xml.contains("name=\"second\"") && xml.contains("zk2"));

		first.setZookeeperHost("zk9");
		// edit rewrites the entry named first: the new host appears, the old quoted value is gone,
		// and only one entry carries that name.
		first.edit();
		xml = new String(Files.readAllBytes(hostFile.toPath()), "UTF-8");
		assertTrue(xml.contains("zk9"));
		assertFalse(xml.contains("\"zk1\""));
		// The -1 limit keeps trailing empty pieces, so the number of pieces minus one counts the
		// occurrences, even one at the very end: "xA" split on A gives 2 pieces, hence 1
		// occurrence.
		assertEquals(1, xml.split("name=\"first\"", -1).length - 1);

		// delete removes only the entry with its own name.
		second.delete();
		xml = new String(Files.readAllBytes(hostFile.toPath()), "UTF-8");
		assertFalse(xml.contains("name=\"second\""));
		assertTrue(xml.contains("name=\"first\""));
	}
}
