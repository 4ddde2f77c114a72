/*
 * Drops the named metadata table through its table handle; the column family is not used.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DropTable extends AbsTableOperation {
	private static Log logger = LogFactory.getLog(DropTable.class.getName());
	public DropTable(Connection connection, String metaTablename)
	{ 		
		super(connection, metaTablename);
	}
	
	@Override
	protected void execute() throws Exception {
		logger.debug("DropTable execute");
		HareTable htable = new HareTable(this.connection, this.weldeRioMetaTableName);		
		 htable.dropHTable();
	}
}
