/*
 * Holds one KerberosSpec per connection and copies it between that field and a Hadoop
 * Configuration. initAuthentication fills the field from the seven principal keys, and
 * buildAuthenticationConfig writes the field's non-null names back under the same keys. The
 * accessors let a caller replace it with any KerberosSpec. Calling initAuthentication on one
 * Configuration and then buildAuthenticationConfig on another copies the principals set in the
 * first onto the second; the second's other keys, and any key with no principal, are left as they
 * were.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;

/**
 * Keeps the Kerberos principals of a connection and moves them between the principal and the
 * standard Hadoop, HBase, YARN and Hive principal keys of a Configuration.
 */
public abstract class AbstractConnection {

	public static final String HbaseMasterPrincipalString = "hbase.master.kerberos.principal";
	public static final String HbaseRegionServerPrincipalString = "hbase.regionserver.kerberos.principal";
	public static final String DfsNameNodePrincipalString = "dfs.namenode.kerberos.principal";
	public static final String DfsDataNodePrincipalString = "dfs.datanode.kerberos.principal";
	public static final String HiveMetaStorePrincipalString = "hive.metastore.kerberos.principal";
	public static final String YarnResourceMgrPrincipalString = "yarn.resourcemanager.principal";
	public static final String YarnNodeMgrPrincipalString = "yarn.nodemanager.principal";

	/**
	 * Null until initAuthentication finds at least one principal or setKerberosPrincipal is
	 * called. While it is null, buildAuthenticationConfig returns without touching the
	 * configuration.
	 */
	private KerberosSpec kerberosPrincipal;

	/**
	 * Reads the principals from the configuration; when it names none, no principal is kept.
	 */
	protected void initAuthentication(Configuration config) {
		// config.get returns null for an absent key, so each missing key becomes a null principal
		// in this instance.
		KerberosPrincipal principal = new KerberosPrincipal(config.get(HbaseMasterPrincipalString),
				config.get(HbaseRegionServerPrincipalString), config.get(DfsNameNodePrincipalString),
				config.get(DfsDataNodePrincipalString), config.get(HiveMetaStorePrincipalString),
				config.get(YarnResourceMgrPrincipalString), config.get(YarnNodeMgrPrincipalString));
		// When all seven keys are absent the field is not assigned at all, so a principal set by
		// an earlier call or by setKerberosPrincipal survives a call with an empty configuration.
		if (principal.getHbaseMasterPrincipal() != null || principal.getHbaseRegionServerPrincipal() != null
				|| principal.getDfsNameNodePrincipal() != null || principal.getDfsDataNodePrincipal() != null
				|| principal.getHiveMetaStorePrincipal() != null || principal.getYarnResourceMgrPrincipal() != null
				|| principal.getYarnNodeMgrPrincipal() != null) {
			kerberosPrincipal = principal;
		}
	}

	/**
	 * Writes the principals that are set into the configuration.
	 */
	protected void buildAuthenticationConfig(Configuration config) {
		if (kerberosPrincipal == null) {
			return;
		}
		// Only non-null names are written, so a key already in config keeps its value instead of
		// being cleared when the principal lacks it.
		setIfNotNull(config, HbaseMasterPrincipalString, kerberosPrincipal.getHbaseMasterPrincipal());
		setIfNotNull(config, HbaseRegionServerPrincipalString, kerberosPrincipal.getHbaseRegionServerPrincipal());
		setIfNotNull(config, DfsNameNodePrincipalString, kerberosPrincipal.getDfsNameNodePrincipal());
		setIfNotNull(config, DfsDataNodePrincipalString, kerberosPrincipal.getDfsDataNodePrincipal());
		setIfNotNull(config, HiveMetaStorePrincipalString, kerberosPrincipal.getHiveMetaStorePrincipal());
		setIfNotNull(config, YarnResourceMgrPrincipalString, kerberosPrincipal.getYarnResourceMgrPrincipal());
		setIfNotNull(config, YarnNodeMgrPrincipalString, kerberosPrincipal.getYarnNodeMgrPrincipal());
	}

	private static void setIfNotNull(Configuration config, String key, String value) {
		if (value != null) {
			config.set(key, value);
		}
	}

	public KerberosSpec getKerberosPrincipal() {
		return kerberosPrincipal;
	}

	public void setKerberosPrincipal(KerberosSpec kerberosPrincipal) {
		this.kerberosPrincipal = kerberosPrincipal;
	}
}
