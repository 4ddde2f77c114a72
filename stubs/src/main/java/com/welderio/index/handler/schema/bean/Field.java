// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index.handler.schema.bean;

/**
 * Stand-in: a named field of an index schema.
 */
public class Field {

	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
