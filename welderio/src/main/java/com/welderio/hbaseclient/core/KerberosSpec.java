/*
 * Read-only view of seven service principal names, one per getter; AbstractConnection skips any
 * that is null.
 */
package com.welderio.hbaseclient.core;

/**
 * The Kerberos service principals of a cluster.
 */
public interface KerberosSpec {

	String getHbaseMasterPrincipal();

	String getHbaseRegionServerPrincipal();

	String getDfsNameNodePrincipal();

	String getDfsDataNodePrincipal();

	String getHiveMetaStorePrincipal();

	String getYarnResourceMgrPrincipal();

	String getYarnNodeMgrPrincipal();
}
