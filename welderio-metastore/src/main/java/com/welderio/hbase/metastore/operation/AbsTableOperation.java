/*
 * Base class for operations on a whole table rather than on its rows. Subclasses get the
 * connection, table name and optional column family through the constructors. operation() always
 * runs createConnection, then execute, then closeConnection, in that order. After a check,
 * isTableExist reports the result.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  abstract class AbsTableOperation extends AbsOperation{
	private static Log logger = LogFactory.getLog(AbsTableOperation.class.getName());
	/**
	 * False until a subclass's execute sets it; only CheckTableExist writes it.
	 */
	protected boolean isTableExist;
	
	public AbsTableOperation(Connection connection, String metaTablename){
		this.connection = connection;
		this.weldeRioMetaTableName = metaTablename;
	}
	
	public AbsTableOperation(Connection connection, String metaTablename, String columnFamilyName){
		this.connection = connection;
		this.weldeRioMetaTableName = metaTablename;
		this.weldeRioMetaTableColumnFamilyName = columnFamilyName;
	}
	
	public void operation() throws Exception {
		logger.debug("AbsTableOperation operation");
		this.createConnection();
		this.execute();
		this.closeConnection();
	}
	
	protected abstract void execute() throws Exception;
	
	public boolean isTableExist(){
		return this.isTableExist;
	}
}
