/*
 * Asks the connection whether the named table exists and stores the answer in isTableExist, which
 * the caller reads after operation().
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckTableExist extends AbsTableOperation {
	private static Log logger = LogFactory.getLog(CheckTableExist.class.getName());
	public CheckTableExist(Connection connection, String metaTablename)
	{  
		super(connection, metaTablename);		
	}
	
	
	@Override
	protected void execute() throws Exception {
		logger.debug("CheckTableExist execute");
		HareTable htable = new HareTable(this.connection, this.weldeRioMetaTableName);
		this.isTableExist = htable.exists();			
	}
}
