// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index.handler.schema.bean;

import java.util.List;

/**
 * Stand-in: the indexed fields of a table.
 */
public class Schema {

	private final List<Field> fields;

	public Schema(List<Field> fields) {
		this.fields = fields;
	}

	public List<Field> getFields() {
		return fields;
	}
}
