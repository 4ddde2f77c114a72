/*
 * Deletes one cell for each RowDataBean in the list: its row key, column family and qualifier are
 * encoded to bytes and passed to deleteRecords in a single call, together with the table name.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HTableAccessOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class DeleteData extends AbsDataOperation 
{
	private static Log logger = LogFactory.getLog(DeleteData.class.getName());
	public DeleteData(Connection connection, String metaTablename, List<RowDataBean> rowDataEntries)
	{
		super(connection, metaTablename, rowDataEntries);
	}
	
	@Override
	protected void execute() throws Exception 
	{
		logger.debug("DeleteData execute");
		List<byte[]> rowkey = new ArrayList<byte[]>();
		List<byte[]> columnFamily = new ArrayList<byte[]>();
		List<byte[]> qualifierNames = new ArrayList<byte[]>();		
		
		// The three lists are parallel, so index i in each comes from the same bean. For example,
		// beans (r1,cf,q1) and (r2,cf,q2) give rowkey [r1,r2], columnFamily [cf,cf] and
		// qualifierNames [q1,q2]. An empty input passes three empty lists.
		for(RowDataBean rowDataBean: this.listRowDataBean)
		{
			rowkey.add(this.encryptRowkey(rowDataBean.getRowkey()));
			columnFamily.add(Bytes.toBytes(rowDataBean.getColumnFamily()));
			qualifierNames.add(Bytes.toBytes(rowDataBean.getQualifier()));
		}
		HTableAccessOperator.deleteRecords(this.connection, Bytes.toBytes(this.weldeRioMetaTableName),
				rowkey, columnFamily, qualifierNames);		
	}
	
}
