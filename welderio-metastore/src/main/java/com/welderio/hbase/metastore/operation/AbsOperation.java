/*
 * Shared state for metastore operations: the connection plus table and column-family names, both
 * empty by default. createConnection calls create on the connection, and closeConnection does
 * nothing.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;

public class AbsOperation {
	protected Connection connection;
	protected String weldeRioMetaTableName = "";
	protected String weldeRioMetaTableColumnFamilyName = "";
	
	public void createConnection(){
		connection.create();
		return;
	}
	
	
	public void closeConnection(){
		return;
	}
	
}
