/*
 * Reads rows from the metadata table into listRowDataBean, making one bean for each cell with its
 * row key, family, qualifier and value as strings. The constructor chooses the mode: the key-range
 * constructors scan from scanStartKey to scanStopKey, optionally limited to one column family, and
 * the row-key constructor fetches a single row. execute() dispatches on action. Each constructor
 * makes a fresh list, but execute never clears it, so a second operation() on the same instance
 * adds the same cells again.
 */
package com.welderio.hbase.metastore.operation;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.GetOneData;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.QueryCriterion;
import com.welderio.hbaseclient.core.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadData extends AbsDataOperation {
	private static Log logger = LogFactory.getLog(LoadData.class.getName());
	private String scanStartKey = "";
	private String scanStopKey = "";
	private String rowkey = "";
	/**
	 * Set only by the constructors; 1 means a single-row get, and every other value scans.
	 */
	private short action = 0; //0: scan 1: get one record
	/**
	 * Keys and family stay empty here, so the scan passes empty range keys and no column family.
	 */
	public LoadData(Connection connection, String metaTablename)
	{
		super(connection, metaTablename);
		// Creating the list here lets a caller get an empty list, not null, when nothing matches.
		this.listRowDataBean = new ArrayList<RowDataBean> ();
		this.action = 0;
	}
	
	
	public LoadData(Connection connection, String metaTablename, String columnFamilyName,
			String scanStartKey, String scanStopKey)
	{
		super(connection, metaTablename,columnFamilyName);
		this.listRowDataBean = new ArrayList<RowDataBean> ();
		this.scanStartKey = scanStartKey;
		this.scanStopKey = scanStopKey;
		this.action = 0;
	}
	
	
	public LoadData(Connection connection, String metaTablename, String columnFamilyName, String rowkey)
	{
		super(connection, metaTablename, columnFamilyName);
		this.listRowDataBean = new ArrayList<RowDataBean> ();
		this.rowkey = rowkey;
		this.action = 1;
	}	
	
	
	
	@Override
	protected void execute() throws Exception {
		logger.debug("LoadTableData execute");
		// Any action other than 1 falls to the scan, including the default 0.
		switch( this.action ) {
			case 1: executeGetOneData();
						break;
			default:executeGetAllData();
						break;
		}		

	}
		
		private void executeGetAllData() throws Exception
		{
			logger.debug("LoadTableData execute executeGetAllData");
			
			RowDataBean rowDataBean = null;		 
		 	HareTable hareTable = new HareTable(this.connection, this.weldeRioMetaTableName);
		 	QueryCriterion queryCriterion = new QueryCriterion();
		 	queryCriterion.setHareTable(hareTable);
		 	queryCriterion.setRowKeyRangeStart(this.scanStartKey);
		 	queryCriterion.setRowKeyRangeStop(this.scanStopKey);
		 	List<String> listMetaColumnFamily = new ArrayList<String>();
		 	// The family is added only when it was given; otherwise an empty list is passed and
		 	// the query is not limited to any family.
		 	if( ! this.weldeRioMetaTableColumnFamilyName.equals(""))
		 		listMetaColumnFamily.add(this.weldeRioMetaTableColumnFamilyName);
		 	queryCriterion.setMetaColumnFamilyList(listMetaColumnFamily);  
		 	QueryResult result = queryCriterion.query();
		 	ResultScanner rs = result.getResultScanner();		 	
			// A row with three cells yields three beans that share the same row key.
			for (Result r: rs) {
				for(Cell cell: r.listCells()) {
					rowDataBean = new RowDataBean();
               		// Each field is decoded with its offset and length, because a cell's arrays
               		// can hold more bytes than that one field.
               		rowDataBean.setRowkey(Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength()));
               		rowDataBean.setColumnFamily(Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength()));
               		rowDataBean.setQualifier(Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()));
               		rowDataBean.setValue(Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()));
               		this.listRowDataBean.add(rowDataBean);
               }
			}
			// The scanner is closed once every row has been read.
			rs.close();
		}

		private void executeGetOneData() throws Exception
		{
			logger.debug("LoadTableData execute executeGetOneData");
			
			RowDataBean rowDataBean = null;		 
		 	HareTable hareTable = new HareTable(this.connection, this.weldeRioMetaTableName);
		 	// The key is passed as a string, not through encryptRowkey as CheckDataExist does.
		 	GetOneData getOneData = new GetOneData(hareTable, this.rowkey, this.weldeRioMetaTableColumnFamilyName);
		 	Result r = getOneData.query();
		 	// An absent row gives an empty Result, whose listCells() is null: the list stays empty.
		 	if (r.isEmpty())
		 		return;
			for (Cell cell: r.listCells())			
			{			    
                		rowDataBean = new RowDataBean();
                		rowDataBean.setRowkey(Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength()));
                		rowDataBean.setColumnFamily(Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength()));
                		rowDataBean.setQualifier(Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()));
                		rowDataBean.setValue(Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()));
                		this.listRowDataBean.add(rowDataBean);
               }			
		}	
}
