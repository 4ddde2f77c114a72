// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index.handler.schema.bean;

/**
 * Stand-in: the answer to a schema request; its schema is null when the table has none.
 */
public class SchemaResponse {

	private final Schema schema;

	public SchemaResponse(Schema schema) {
		this.schema = schema;
	}

	public Schema getSchema() {
		return schema;
	}
}
