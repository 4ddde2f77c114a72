// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index;

/**
 * Stand-in: the "cloud" is a local folder, given where the ZooKeeper hosts of the search cloud
 * would be (key solr.index.zookeeper.hosts).
 */
public class IndexConnectionFactory {

	public static IndexConnectionInfo createCloudSolrConnection(String zkHosts) {
		return new IndexConnectionInfo(zkHosts);
	}
}
