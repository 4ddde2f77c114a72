/*
 * Immutable holder of seven service principal names, given to the constructor and read back
 * through the KerberosSpec getters. AbstractConnection builds one from a Configuration's principal
 * keys.
 */
package com.welderio.hbaseclient.core;

/**
 * Principal names of the cluster services; a null name is not set.
 */
public class KerberosPrincipal implements KerberosSpec {

	/**
	 * All fields are final and there are no setters, so a changed principal needs a new instance.
	 */
	private final String hbaseMasterPrincipal;
	private final String hbaseRegionServerPrincipal;
	private final String dfsNameNodePrincipal;
	private final String dfsDataNodePrincipal;
	private final String hiveMetaStorePrincipal;
	private final String yarnResourceMgrPrincipal;
	private final String yarnNodeMgrPrincipal;

	/**
	 * Arguments are stored as given, in the order master, region server, name node, data node,
	 * metastore, resource manager, node manager. Swapping two strings still compiles, but each
	 * name then goes out under the wrong configuration key.
	 */
	public KerberosPrincipal(String hbaseMasterPrincipal, String hbaseRegionServerPrincipal, String dfsNameNodePrincipal,
			String dfsDataNodePrincipal, String hiveMetaStorePrincipal, String yarnResourceMgrPrincipal, String yarnNodeMgrPrincipal) {
		this.hbaseMasterPrincipal = hbaseMasterPrincipal;
		this.hbaseRegionServerPrincipal = hbaseRegionServerPrincipal;
		this.dfsNameNodePrincipal = dfsNameNodePrincipal;
		this.dfsDataNodePrincipal = dfsDataNodePrincipal;
		this.hiveMetaStorePrincipal = hiveMetaStorePrincipal;
		this.yarnResourceMgrPrincipal = yarnResourceMgrPrincipal;
		this.yarnNodeMgrPrincipal = yarnNodeMgrPrincipal;
	}

	public String getHbaseMasterPrincipal() {
		return hbaseMasterPrincipal;
	}

	public String getHbaseRegionServerPrincipal() {
		return hbaseRegionServerPrincipal;
	}

	public String getDfsNameNodePrincipal() {
		return dfsNameNodePrincipal;
	}

	public String getDfsDataNodePrincipal() {
		return dfsDataNodePrincipal;
	}

	public String getHiveMetaStorePrincipal() {
		return hiveMetaStorePrincipal;
	}

	public String getYarnResourceMgrPrincipal() {
		return yarnResourceMgrPrincipal;
	}

	public String getYarnNodeMgrPrincipal() {
		return yarnNodeMgrPrincipal;
	}
}
