// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index;

/**
 * Stand-in: names the local folder that holds the schema files (table.schema, one field name a
 * line) and the index files (table.index, one JSON document a line, keyed by "id").
 */
public class IndexConnectionInfo {

	private final String folder;

	public IndexConnectionInfo(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}
}
