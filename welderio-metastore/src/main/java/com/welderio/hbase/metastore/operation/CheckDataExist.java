/*
 * Checks whether a row key is present in the metadata table. It encodes the key, runs a single-row
 * get limited to the given column family, and sets isDataExist to true when the result holds at
 * least one cell.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.GetOneData;
import com.welderio.hbaseclient.core.HareTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;

public class CheckDataExist extends AbsDataOperation 
{
	private static Log logger = LogFactory.getLog(CheckDataExist.class.getName());
	private String rowkey;

	public CheckDataExist(Connection connection, String metaTablename, String columnFamilyName, String rowkey)
	{
		super(connection, metaTablename, columnFamilyName);	
		this.rowkey = rowkey;
	}	
	
	@Override
	protected void execute() throws Exception 
	{
		logger.debug("CheckDataExist execute");
	
		HareTable hareTable = new HareTable(this.connection, this.weldeRioMetaTableName); 
		// The key goes through encryptRowkey here, so the lookup uses its UTF-8 bytes.
		GetOneData getData = new GetOneData(hareTable, this.encryptRowkey(this.rowkey), this.weldeRioMetaTableColumnFamilyName);
		Result result = getData.query();
		// An empty Result, from an absent row or one with no cells in this family, gives false.
		this.isDataExist = !result.isEmpty();
	}
}
