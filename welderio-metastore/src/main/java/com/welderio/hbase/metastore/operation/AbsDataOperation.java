/*
 * Base class for row-level operations on a metadata table. Each constructor stores the connection
 * and table name, and adds either the rows to work on or a column family name. operation() runs
 * createConnection, then the subclass's execute, then closeConnection, in that order. Subclasses
 * read or fill listRowDataBean, or set isDataExist.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbaseclient.core.Connection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

abstract public class AbsDataOperation extends AbsOperation{
	private static Log logger = LogFactory.getLog(AbsDataOperation.class.getName());
	/**
	 * Input rows for put and delete, output rows for load; it stays null under the two- and
	 * three-argument constructors unless a subclass assigns it.
	 */
	protected List<RowDataBean> listRowDataBean;
	/**
	 * Stays false until a subclass's execute sets it, so read it only after operation() returns.
	 */
	protected boolean isDataExist;
	public AbsDataOperation(Connection connection, String metaTablename, List<RowDataBean> rowDataEntries){ 		
		this.connection = connection;
		this.weldeRioMetaTableName = metaTablename;
		this.listRowDataBean = rowDataEntries;
 	}	
	
	public AbsDataOperation(Connection connection, String metaTablename){
		this.connection = connection;
		this.weldeRioMetaTableName = metaTablename;
	}

	public AbsDataOperation(Connection connection, String metaTablename, String columnFamilyName){
		this.connection = connection;
		this.weldeRioMetaTableName = metaTablename;
		this.weldeRioMetaTableColumnFamilyName = columnFamilyName; 
	}
	
	
	public void operation() throws Exception {
		logger.debug("AbsDataOperation operation");
		this.createConnection();		
		this.execute();
		this.closeConnection();
	}
	
	
	public List<RowDataBean> getListRowDataBean(){
		return this.listRowDataBean;
	}
	
	public boolean isDataExist(){
		return this.isDataExist;
	}
	
	protected abstract void execute() throws Exception;	
	
	/**
	 * Only converts the key to its UTF-8 bytes; for example "t1" becomes the two bytes of 't' and
	 * '1'.
	 */
	public byte[] encryptRowkey(String rowkey){
		return Bytes.toBytes(rowkey);
	}
	
	
	/**
	 * The inverse of encryptRowkey: it turns the UTF-8 bytes back into a string.
	 */
	public String decryptRowkey(byte[] rowkey){
		return Bytes.toString(rowkey);
	}
}
