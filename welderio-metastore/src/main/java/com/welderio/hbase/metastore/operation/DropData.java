/*
 * Deletes a whole row by key within the given column family by calling deleteOneRowRecord. The key
 * is passed as a string, without going through encryptRowkey.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HTableAccessOperator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DropData extends AbsDataOperation 
{
	private static Log logger = LogFactory.getLog(DropData.class.getName());
	private String rowkey = "";
	public DropData(Connection connection, String metaTablename, String columnFamilyName, String rowkey)
	{				  
		// Calls the two-argument constructor and then sets the family itself, which gives the same
		// state as the three-argument constructor.
		super(connection, metaTablename);		
		this.rowkey = rowkey;
		this.weldeRioMetaTableColumnFamilyName = columnFamilyName;
	}
	
	@Override
	protected void execute() throws Exception 
	{
		logger.debug("DropData execute");		
		HTableAccessOperator.deleteOneRowRecord(this.connection, this.weldeRioMetaTableName, 
				this.weldeRioMetaTableColumnFamilyName, this.rowkey);		
	}
}
