/*
 * Holds the settings for a remote HBase cluster and turns them into a Hadoop Configuration:
 * ZooKeeper quorum and port, name node, job tracker, YARN addresses, Solr ZooKeeper hosts and
 * extra pairs. There are two ways to set it up. Building from host and port needs create()
 * afterwards to make a fresh HBaseConfiguration. Building from an existing Configuration copies
 * its values into the fields, and create() then leaves it untouched. save, delete and edit store
 * or remove an entry keyed by name through HostInfoXml. isConnected probes the cluster from a
 * daemon thread with a time limit.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class Connection extends AbstractConnection {

	// Remote HBase Cluster Config Properties
	private String name;
	private String zookeeperHost;
	private String zookeeperPort;
	private String solrZKHosts;
	private Map<String, String> maps; // extra config info, not required
	private String jobTrackerHostPort;
	private String nameNodeHostPort; // name node host & port
	private String rmAddressHostPort; // resource manager host & port
	private String rmSchedulerAddressHostPort;
	private String rmResourceTrackerAddressHostPort;
	private String rmAdminAddressHostPort;
	private String mrJobhistoryAddress;
	private String rmMRFrameWorkName;
	private String yarnNodeManagerAuxServices;
	/**
	 * Only read and written through its getter and setter; create does not use it.
	 */
	private String registerCoprocessorHdfsPath;
	/**
	 * create never reads this field; it sets yarn.application.classpath from build.property
	 * instead.
	 */
	private String yarnApplicationClasspath;
	/**
	 * Either the object passed to the Configuration constructor or the one create() builds;
	 * getConfig returns this same reference.
	 */
	private Configuration config;
	// Configuration Property Names
	public static final String zookeeperHostString = "hbase.zookeeper.quorum";
	public static final String zookeeperPortString = "hbase.zookeeper.property.clientPort";
	public static final String jobTrackerHostPortString = "mapred.job.tracker";
	public static final String nameNodeHostPortString = "fs.defaultFS";
	public static final String SolrZKHosts = "solr.index.zookeeper.hosts";
	public static final String RMAddressHostPortString = "yarn.resourcemanager.address";
	public static final String RMSchedulerAddressHostPortString = "yarn.resourcemanager.scheduler.address";
	public static final String RMResourceTrackerAddressHostPortString = "yarn.resourcemanager.resource-tracker.address";
	public static final String RMAdminAddressHostPortString = "yarn.resourcemanager.admin.address";
	public static final String RMMRframeworkname = "mapreduce.framework.name";
	/**
	 * A property value, not a key; create always writes it as the aux-services setting.
	 */
	public static final String MapReduceShuffleAuxServiceValue = "mapreduce_shuffle";
	public static final String MRJobhistoryAddress = "mapreduce.jobhistory.address";
	public static final String YarnApplicationClasspath = "yarn.application.classpath";
	public static final String MapReduceClassPath = "mapreduce.application.classpath";
	public static final String YarnNodemanagerAuxServices = "yarn.nodemanager.aux-services";
	/**
	 * 0 after the host and port constructor, 1 after the Configuration constructor. create()
	 * builds a configuration only when it is not 1.
	 */
	private int constructorOperator = 0;

	/**
	 * config stays null until create() runs. Before then getConfig returns null, and isConnected
	 * returns false because the probe skips a null config.
	 */
	public Connection(String zookeeperHost, String zookeeperPort) {
		this.zookeeperHost = zookeeperHost;
		this.zookeeperPort = zookeeperPort;
	}
	
	/**
	 * A key absent from config leaves its field null. name, maps and the coprocessor path are not
	 * copied. Authentication is initialised from the same config.
	 */
	public Connection(Configuration config){
		constructorOperator = 1;
		this.config = config;
		setZookeeperHost(this.config.get(zookeeperHostString));
		setZookeeperPort(this.config.get(zookeeperPortString));
		setJobTrackerHostPort(this.config.get(jobTrackerHostPortString));
		setNameNodeHostPort(this.config.get(nameNodeHostPortString));
		setRmMRFrameWorkName(this.config.get(RMMRframeworkname));
		setYarnNodeManagerAuxServices(this.config.get(YarnNodemanagerAuxServices));
		setRmAddressHostPort(this.config.get(RMAddressHostPortString));
		setRmSchedulerAddressHostPort(this.config.get(RMSchedulerAddressHostPortString));
		setRmResourceTrackerAddressHostPort(this.config.get(RMResourceTrackerAddressHostPortString));
		setRmAdminAddressHostPort(this.config.get(RMAdminAddressHostPortString));
		setMrJobhistoryAddress(this.config.get(MRJobhistoryAddress));
		setSolrZKHosts(this.config.get(SolrZKHosts));
		super.initAuthentication(config);
	}
	
	/**
	 * Each call replaces config with a new object. The order matters: base keys first, then the
	 * YARN block, the build.property class paths, authentication, and maps last. So an entry in
	 * maps such as hbase.zookeeper.quorum overrides the value set from getZookeeperHost.
	 */
	public void create() {
		if (constructorOperator != 1){
			config = HBaseConfiguration.create();
			config.set(zookeeperHostString, getZookeeperHost());
			config.set(zookeeperPortString, getZookeeperPort());
			if (getNameNodeHostPort()!=null){
				config.set(nameNodeHostPortString, getNameNodeHostPort());
			}
			if (getJobTrackerHostPort()!=null){
				config.set(jobTrackerHostPortString, getJobTrackerHostPort());
			}
			// The YARN settings are written all together or not at all. They need the name node
			// and all four resource manager addresses; the job history address is not part of this
			// check and is written only when non-null.
			if (getNameNodeHostPort()!=null && getRmAddressHostPort()!=null && getRmAdminAddressHostPort()!=null &&
					getRmResourceTrackerAddressHostPort()!=null && getRmSchedulerAddressHostPort()!=null){
				if (rmMRFrameWorkName==null){
					setRmMRFrameWorkName("yarn");
				}
				// The aux-services field is overwritten with mapreduce_shuffle whatever it held,
				// while the framework name defaults to "yarn" only when unset.
				setYarnNodeManagerAuxServices(MapReduceShuffleAuxServiceValue);
				config.set(RMMRframeworkname, getRmMRFrameWorkName());
				config.set(YarnNodemanagerAuxServices, getYarnNodeManagerAuxServices());
				config.set(RMAddressHostPortString, getRmAddressHostPort());
				config.set(RMResourceTrackerAddressHostPortString, getRmResourceTrackerAddressHostPort());
				config.set(RMSchedulerAddressHostPortString, getRmSchedulerAddressHostPort());
				config.set(RMAdminAddressHostPortString, getRmAdminAddressHostPort());
				if (getMrJobhistoryAddress()!=null){
					config.set(MRJobhistoryAddress, getMrJobhistoryAddress());
				}
			}

			// Looked up at the classpath root. When the file is absent, this step is skipped with
			// no error. A load failure becomes a RuntimeException carrying only the message.
			URL buildPropertyUrl = Connection.class.getResource("/build.property");
			if (buildPropertyUrl != null) {
				Properties prop = new Properties();
				try {
					prop.load(buildPropertyUrl.openStream());
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
				if (prop.getProperty("clouderaYarnClassPath") != null) {
					config.set(YarnApplicationClasspath, prop.getProperty("clouderaYarnClassPath"));
				}
				if (prop.getProperty("clouderaMapReduceClassPath")!=null) {
					config.set(MapReduceClassPath, prop.getProperty("clouderaMapReduceClassPath"));
				}
			}
			
			super.buildAuthenticationConfig(config);
			
			if (maps != null && maps.size() > 0) {
				Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					config.set(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Removes the entry stored under getName(), then writes the current values. If save throws
	 * after delete has succeeded, no entry remains.
	 */
	public void edit(HostInfoXml editXML) throws Exception {
		delete(editXML);
		save(editXML);
	}
	
	public void edit() throws Exception {
		delete();
		save();
	}

	/**
	 * Passes name, ZooKeeper host and port, job tracker and name node to saveXml, with nulls
	 * passed through as they are, whichever branch runs.
	 */
	public void save(HostInfoXml saveXML) throws Exception {
		if (null == getJobTrackerHostPort() || null == getNameNodeHostPort()) {
			saveXML.saveXml(getName(), getZookeeperHost(), getZookeeperPort(), getJobTrackerHostPort(), getNameNodeHostPort());
		} else {
			saveXML.saveXml(getName(), getZookeeperHost(), getZookeeperPort(), getJobTrackerHostPort(), getNameNodeHostPort());
		}
	}
	
	/**
	 * Each no-argument variant creates its own HostInfoXml for the single call.
	 */
	public void save() throws Exception {
		HostInfoXml saveXML = new HostInfoXml();
		save(saveXML);
	}
	
	/**
	 * The entry is found by getName(). Neither constructor sets name, so setName must be called
	 * first for the lookup to use a real key.
	 */
	public void delete(HostInfoXml deleteXML) throws Exception {
		deleteXML.deleteHostInfoFromXml(getName());
	}
	
	public void delete() throws Exception {
		HostInfoXml deleteXML = new HostInfoXml();
		delete(deleteXML);
	}
	
	public String getName() {
		return name;
	}

	public String getZookeeperHost() {
		return zookeeperHost;
	}

	public String getZookeeperPort() {
		return zookeeperPort;
	}

	public String getJobTrackerHostPort() {
		return jobTrackerHostPort;
	}

	public String getNameNodeHostPort() {
		return nameNodeHostPort;
	}
	
	public Configuration getConfig() {
		return config;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setZookeeperHost(String zookeeperHost) {
		this.zookeeperHost = zookeeperHost;
	}

	public void setZookeeperPort(String zookeeperPort) {
		this.zookeeperPort = zookeeperPort;
	}
	
	public void setJobTrackerHostPort(String jobTrackerHostPort) {
		this.jobTrackerHostPort = jobTrackerHostPort;
	}

	public void setNameNodeHostPort(String nameNodeHostPort) {
		this.nameNodeHostPort = nameNodeHostPort;
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public String getMrJobhistoryAddress() {
		return mrJobhistoryAddress;
	}

	public void setMrJobhistoryAddress(String mrJobhistoryAddress) {
		this.mrJobhistoryAddress = mrJobhistoryAddress;
	}

	public String getRmAddressHostPort() {
		return rmAddressHostPort;
	}

	public void setRmAddressHostPort(String rmAddressHostPort) {
		this.rmAddressHostPort = rmAddressHostPort;
	}

	public String getRmSchedulerAddressHostPort() {
		return rmSchedulerAddressHostPort;
	}

	public void setRmSchedulerAddressHostPort(String rmSchedulerAddressHostPort) {
		this.rmSchedulerAddressHostPort = rmSchedulerAddressHostPort;
	}

	public String getRmMRFrameWorkName() {
		return rmMRFrameWorkName;
	}

	public void setRmMRFrameWorkName(String rmMRFrameWorkName) {
		this.rmMRFrameWorkName = rmMRFrameWorkName;
	}

	public String getYarnNodeManagerAuxServices() {
		return yarnNodeManagerAuxServices;
	}

	public void setYarnNodeManagerAuxServices(String yarnNodeManagerAuxServices) {
		this.yarnNodeManagerAuxServices = yarnNodeManagerAuxServices;
	}

	public String getRmResourceTrackerAddressHostPort() {
		return rmResourceTrackerAddressHostPort;
	}

	public void setRmResourceTrackerAddressHostPort(String rmResourceTrackerAddressHostPort) {
		this.rmResourceTrackerAddressHostPort = rmResourceTrackerAddressHostPort;
	}

	public String getRmAdminAddressHostPort() {
		return rmAdminAddressHostPort;
	}
	public String getRegisterCoprocessorHdfsPath() {
		return registerCoprocessorHdfsPath;
	}
	public void setRegisterCoprocessorHdfsPath(String registerCoprocessorHdfsPath) {
		this.registerCoprocessorHdfsPath = registerCoprocessorHdfsPath;
	}

	public void setRmAdminAddressHostPort(String rmAdminAddressHostPort) {
		this.rmAdminAddressHostPort = rmAdminAddressHostPort;
	}

	public String getYarnApplicationClasspath() {
		return yarnApplicationClasspath;
	}

	public void setYarnApplicationClasspath(String yarnApplicationClasspath) {
		this.yarnApplicationClasspath = yarnApplicationClasspath;
	}
	
	public String getSolrZKHosts() {
		return solrZKHosts;
	}

	public void setSolrZKHosts(String solrZKHosts) {
		this.solrZKHosts = solrZKHosts;
	}

	public Map<String, String> getMaps() {
		return maps;
	}

	public void setMaps(Map<String, String> maps) {
		this.maps = maps;
	}

	/**
	 * Waits up to 90000 ms (90 seconds) for the probe and then returns the flag as it stands. A
	 * timeout, a null config, zero servers or an exception in the probe all yield false. An
	 * exception is rethrown only on the worker thread and never reaches the caller. The daemon
	 * flag keeps an unfinished probe from holding the JVM open.
	 */
	@SuppressWarnings("deprecation")
	public boolean isConnected() throws Exception {
		@SuppressWarnings("unused")
		class RunnableImpl implements Runnable {
			private Configuration config;
			private boolean flag = false;

			public RunnableImpl(Configuration config) {
				this.config = config;
			}

			public void run() {
				try {
					if (config != null) {
						// This is the connection's own Configuration object, so the one-retry
						// setting stays on it after the probe.
						config.set("hbase.client.retries.number", "1");
						HBaseAdmin admin = new HBaseAdmin(config);
						ClusterStatus clusterStatus = admin.getClusterStatus();
						// Counts as connected only when the cluster reports at least one server.
						if (clusterStatus.getServersSize() > 0) {
							flag = true;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public boolean getFlag() {
				return flag;
			}
		}
		RunnableImpl run = new RunnableImpl(getConfig());
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
		thread.join(90000);
		return run.getFlag();
	}

	/**
	 * Joins five values with commas and prints null as "null". For example, name c1, host zk1,
	 * port 2181, no job tracker and name node nn:8020 give "c1,zk1,2181,null,nn:8020".
	 */
	public String toString() {
		return getName() + "," + getZookeeperHost() + "," + getZookeeperPort() + "," + getJobTrackerHostPort() + "," + getNameNodeHostPort();
	}
}
