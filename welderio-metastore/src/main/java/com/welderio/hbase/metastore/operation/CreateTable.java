/*
 * Creates the metadata table with exactly one column family, named by the constructor argument.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateTable extends AbsTableOperation {
	private static Log logger = LogFactory.getLog(CreateTable.class.getName());
	public CreateTable(Connection connection, String metaTableName, String columnFamilyName)
	{
		super(connection, metaTableName, columnFamilyName);
	}
	
	@Override
	protected void execute() throws Exception {
		logger.debug("CreateTable execute");
		HareTable htable = new HareTable(this.connection, this.weldeRioMetaTableName);
		MetaColumnFamily columnFamilyMeta1 = new MetaColumnFamily(this.weldeRioMetaTableColumnFamilyName);   
	 	// The family must be added before create(), so that the table is created with it.
	 	htable.addColumnFamilies(columnFamilyMeta1);
	 	htable.create();
	}
}
