/*
 * Writes each RowDataBean's value into its cell (row key, column family, qualifier). The fields
 * are encoded to bytes and all the cells are passed to putRecords in a single call with the table
 * name.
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

public class PutData extends AbsDataOperation {
	private static Log logger = LogFactory.getLog(PutData.class.getName());
	public PutData(Connection connection, String metaTablename, List<RowDataBean> rowDataEntries)
	{ 
		super(connection, metaTablename, rowDataEntries);		 
	}
	
	@Override
	protected void execute() throws Exception {
		logger.debug("PutData execute");
		List<byte[]> rowkey = new ArrayList<byte[]>();
		List<byte[]> columnFamily = new ArrayList<byte[]>();
		List<byte[]> qualifierNames = new ArrayList<byte[]>();
		List<byte[]> values = new ArrayList<byte[]>();
		
		// The four lists are parallel, so index i in each comes from the same bean. For example,
		// one bean (r1,cf,q1,v1) gives one entry in each list. An empty input passes four empty
		// lists.
		for(RowDataBean rowDataBean: this.listRowDataBean)
		{
			rowkey.add(this.encryptRowkey(rowDataBean.getRowkey()));
			columnFamily.add(Bytes.toBytes(rowDataBean.getColumnFamily()));
			qualifierNames.add(Bytes.toBytes(rowDataBean.getQualifier()));
			// Values are stored as their UTF-8 bytes, which LoadData turns back into strings with
			// Bytes.toString.
			values.add(Bytes.toBytes(rowDataBean.getValue()));
		}
		HTableAccessOperator.putRecords(this.connection, Bytes.toBytes(this.weldeRioMetaTableName),
				rowkey, columnFamily, qualifierNames, values);		
	}
}
