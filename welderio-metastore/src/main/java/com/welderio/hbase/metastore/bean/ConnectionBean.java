/*
 * Holds ten connection settings as plain strings, each with a getter and a setter, so one object
 * can carry them between callers. LoadTableData takes such an object in both of its constructors
 * and passes it on to its parent class.
 */
package com.welderio.hbase.metastore.bean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionBean {
	/**
	 * Created once when the class loads and shared by every instance.
	 */
	private static Log logger = LogFactory.getLog(ConnectionBean.class.getName());
	
	/**
	 * The ZooKeeper host and port are kept in two separate fields, while each other setting is a
	 * single string. No setter parses, trims or checks its value, so an empty or malformed string
	 * is stored exactly as given.
	 */
	private String hbaseZooKeeperHost;
	private String hbaseZooKeeperPort;
	private String nameNodeHostPort;
	private String RMAddressHostPort;
	private String RMSchedulerAddressHostPort;
	private String RMResourceTrackerAddressHostPort;
	private String RMAdminAddressHostPort;
	private String RMMRframeworkname;
	private String YARNNodemanagerAuxServices;
	private String MRJobhistoryAddress;
	
	/**
	 * Each getter returns the stored reference. That reference stays null until the matching
	 * setter runs, because no constructor or initializer assigns any field.
	 */
	public String getHbaseZooKeeperHost() {
		return hbaseZooKeeperHost;
	}
	public void setHbaseZooKeeperHost(String hbaseZooKeeperHost) {
		this.hbaseZooKeeperHost = hbaseZooKeeperHost;
	}
	public String getHbaseZooKeeperPort() {
		return hbaseZooKeeperPort;
	}
	public void setHbaseZooKeeperPort(String hbaseZooKeeperPort) {
		this.hbaseZooKeeperPort = hbaseZooKeeperPort;
	}
	public String getNameNodeHostPort() {
		return nameNodeHostPort;
	}
	public void setNameNodeHostPort(String nameNodeHostPort) {
		this.nameNodeHostPort = nameNodeHostPort;
	}
	public String getRMAddressHostPort() {
		return RMAddressHostPort;
	}
	/**
	 * The parameter name starts lower-case and the field name upper-case, so the bare name on the
	 * left already refers to the field without needing this.
	 */
	public void setRMAddressHostPort(String rMAddressHostPort) {
		RMAddressHostPort = rMAddressHostPort;
	}
	public String getRMSchedulerAddressHostPort() {
		return RMSchedulerAddressHostPort;
	}
	public void setRMSchedulerAddressHostPort(String rMSchedulerAddressHostPort) {
		RMSchedulerAddressHostPort = rMSchedulerAddressHostPort;
	}
	public String getRMResourceTrackerAddressHostPort() {
		return RMResourceTrackerAddressHostPort;
	}
	public void setRMResourceTrackerAddressHostPort(
			String rMResourceTrackerAddressHostPort) {
		RMResourceTrackerAddressHostPort = rMResourceTrackerAddressHostPort;
	}
	public String getRMAdminAddressHostPort() {
		return RMAdminAddressHostPort;
	}
	public void setRMAdminAddressHostPort(String rMAdminAddressHostPort) {
		RMAdminAddressHostPort = rMAdminAddressHostPort;
	}
	public String getRMMRframeworkname() {
		return RMMRframeworkname;
	}
	public void setRMMRframeworkname(String rMMRframeworkname) {
		RMMRframeworkname = rMMRframeworkname;
	}
	public String getYARNNodemanagerAuxServices() {
		return YARNNodemanagerAuxServices;
	}
	public void setYARNNodemanagerAuxServices(String yARNNodemanagerAuxServices) {
		YARNNodemanagerAuxServices = yARNNodemanagerAuxServices;
	}
	public String getMRJobhistoryAddress() {
		return MRJobhistoryAddress;
	}
	public void setMRJobhistoryAddress(String mRJobhistoryAddress) {
		MRJobhistoryAddress = mRJobhistoryAddress;
	}
	
}
