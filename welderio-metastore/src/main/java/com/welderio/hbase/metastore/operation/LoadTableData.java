/*
 * Reads the column layout of one HBase table from a metadata table and fills the inherited
 * RowDataBean list. It scans an encoded row-key range of the meta table, decodes each row key and
 * splits it on the delimiter. For rows that name the target table, it records the column family,
 * qualifier and data type. The connection, names and delimiter reach the parent class through the
 * constructors.
 */
package com.welderio.hbase.metastore.operation;

import com.google.common.base.Splitter;
import com.welderio.hbase.metastore.bean.ConnectionBean;
import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.QueryCriterion;
import com.welderio.hbaseclient.core.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

public class LoadTableData extends AbsDataOperation {
	private static Log logger = LogFactory.getLog(LoadTableData.class.getName());
	
	public LoadTableData(ConnectionBean connectionbean, String hbaseTableName, List<RowDataBean> data) {
		super(connectionbean, hbaseTableName, data);
		// The result list is created fresh here, so an object built with this constructor starts
		// execute with an empty list.
		listRowDataBean = new ArrayList<RowDataBean> ();
	}
	
	public LoadTableData(ConnectionBean connectionbean, String hareMetaTableName, String hareMetaTableColumnFamilyName, String hbaseTableName, List<RowDataBean> data, String delimiterToken) {
		super(connectionbean, hareMetaTableName, hareMetaTableColumnFamilyName, hbaseTableName, data, delimiterToken);
	}
	
	@Override
	protected void execute() throws Exception {
		logger.debug("LoadTableData execute");
	
		String rowkey = null;
		RowDataBean rowDataBean = null;
		
		HareTable hareTable = new HareTable(connection, hareMetaTableName);
		QueryCriterion queryCriterion = new QueryCriterion();
		queryCriterion.setHareTable(hareTable);
		// Both scan bounds go through encryptRowkey so they match the encoded form of the stored
		// keys, which are decoded again below.
		queryCriterion.setRowKeyRangeStartByte(encryptRowkey(getHareRowkeyStartKeyComposite()));
		queryCriterion.setRowKeyRangeStopByte(encryptRowkey(getHareRowkeyEndKeyComposite()));
		List<String> listMetaColumnFamily = new ArrayList<String>();
		listMetaColumnFamily.add(hareMetaTableColumnFamilyName);
		queryCriterion.setMetaColumnFamilyList(listMetaColumnFamily);
		QueryResult result = queryCriterion.query();
		ResultScanner rs = result.getResultScanner();
		for (Result r : rs) {
			List<String> list = new ArrayList<String>();
			rowkey = decryptRowkey(r.getRow());
			// Guava's Splitter keeps empty pieces by default, so "a||b" yields three entries and
			// each position keeps the meaning listed below.
			Iterable<String> itr = Splitter.on(delimiterToken).split(rowkey);
			for(String str : itr) {
				list.add(str);
			}
			// A key with fewer than five pieces makes the get calls below throw
			// IndexOutOfBoundsException, which ends the scan.
			rowkey = list.get(0);
			/*
			 * 0: hbaseTableName
			 * 1: rowkeyEndKey
			 * 2: columnFamily
			 * 3: qualifier
			 * 4: datatype
			 */	
			if (!(list.get(1).equals(rowkeyEndKey)) && rowkey.equals(hbaseTableName)) {
				// Example with delimiter "|": the key "orders|k9|cf|qty|int" and table "orders"
				// give family cf, qualifier qty and type int, unless k9 equals rowkeyEndKey.
				rowDataBean = new RowDataBean();
				rowDataBean.setColumnFamily(list.get(2));
				rowDataBean.setQualifier(list.get(3));
				rowDataBean.setDatatype(list.get(4));
				listRowDataBean.add(rowDataBean);
			}
		}
		
		// Reached only after the loop has consumed every row of the scan.
		rs.close();
	}

}
