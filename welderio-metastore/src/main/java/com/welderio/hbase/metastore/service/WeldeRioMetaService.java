/*
 * Keeps a per-table list of column descriptions (family, qualifier, datatype) in a shared HBase
 * meta table, writing each column entirely into a row key rather than into cell values. Each
 * public data method first stores the target table name in hbaseTableName, and the key builders
 * read it, so the name must be set before a key is built. Writes go through preHandleData, which
 * turns column beans into key-only rows and adds an end-marker row. Reads scan from the table's
 * start key to its stop key, and refreshDataBean splits each key back into a bean.
 */
package com.welderio.hbase.metastore.service;

import com.google.common.base.Splitter;
import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.operation.AbsDataOperation;
import com.welderio.hbase.metastore.operation.AbsTableOperation;
import com.welderio.hbase.metastore.operation.CheckDataExist;
import com.welderio.hbase.metastore.operation.CheckTableExist;
import com.welderio.hbase.metastore.operation.CreateTable;
import com.welderio.hbase.metastore.operation.DeleteData;
import com.welderio.hbase.metastore.operation.DropTable;
import com.welderio.hbase.metastore.operation.LoadData;
import com.welderio.hbase.metastore.operation.PutData;
import com.welderio.hbaseclient.core.Connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WeldeRio  Table Meta functions
 *
 */
public class WeldeRioMetaService{
	
	
	private static Log logger = LogFactory.getLog(WeldeRioMetaService.class.getName());
	
	/**
	 * Each public data method sets this, and every key builder reads it, so keys always use the
	 * table named in the most recent call.
	 */
	private String hbaseTableName = "";
	private String weldeRioMetaTableName = "WeldeRioHtableMeta";
	private String weldeRioMetaTableColumnFamilyName = "HAREDBMETA";
	/**
	 * Joins the parts of a key. Table names, families, qualifiers and datatypes must not contain
	 * it, or refreshDataBean splits a key into the wrong segments.
	 */
	private String delimiterToken = "q^o^p"; 
	/**
	 * Column rows put this segment after the table name and the marker row puts rowkeyEndKey
	 * there. With the same prefix, Hare1 sorts before Hare2, so a table's column rows come ahead
	 * of its marker in a scan.
	 */
	private String rowkeyStartKey = "Hare1";
	private String rowkeyEndKey = "Hare2";
	private String actionTypePutData = "PutData";
	private String actionTypeDeleteData = "DeleteData";
	
	public void createHBaseMetaTable(Connection connection) throws Exception
	{
		logger.debug("WeldeRioMetaOperation createHBaseMetaTable");
		AbsTableOperation iTp = new CreateTable(connection, weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName);
		
		iTp.operation();
		
	}
	
	public void dropHBaseMetaTable(Connection connection) throws Exception
	{
		logger.debug("WeldeRioMetaOperation dropHBaseMetaTable");
		AbsTableOperation iTp = new DropTable(connection,weldeRioMetaTableName);
		
		iTp.operation();
		
	}
	
	public boolean IsHBaseMetaTableExist(Connection connection) throws Exception
	{
		logger.debug("WeldeRioMetaOperation IsHBaseMetaTableExist");
		
		AbsTableOperation iTp = new CheckTableExist(connection,weldeRioMetaTableName);		
		iTp.operation();
		return  iTp.isTableExist();

	}
	
	/**
	 * Writes one key-only row per column plus the end-marker row. Even an empty list writes the
	 * marker, so IsDataExist returns true after any put.
	 */
	public void putData(Connection connection,String tableName,List<RowDataBean> dataList) throws Exception
	{
		logger.debug("WeldeRioMetaOperation putData");
		this.hbaseTableName = tableName;
		
		AbsDataOperation iDo = new PutData(connection,weldeRioMetaTableName, preHandleData(dataList,this.actionTypePutData));
		
		iDo.operation();
	}
	
	/**
	 * Removes the listed column rows but never the end-marker row, so IsDataExist keeps returning
	 * true after every column is deleted.
	 */
	public void deleteData(Connection connection,String tableName,List<RowDataBean> dataList) throws Exception
	{
		logger.debug("WeldeRioMetaOperation deleteData");
		this.hbaseTableName = tableName;
		
		AbsDataOperation iDo = new DeleteData(connection,weldeRioMetaTableName, preHandleData(dataList,this.actionTypeDeleteData));
		
		iDo.operation();
	}

	/**
	 * Loads every row in the table's key range, adds the marker row and deletes them all in one
	 * DeleteData call.
	 */
	public void dropData(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioMetaOperation dropData");
		this.hbaseTableName = tableName;
		
		List<RowDataBean> rowDataBeanList = null;

		AbsDataOperation loadData = new LoadData(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyStartKeyComposite(),getHareRowkeyStopKeyComposite());
		loadData.operation();
		rowDataBeanList = loadData.getListRowDataBean();

		// Added explicitly so that the marker is deleted whether or not the scan returned it.
		rowDataBeanList.add(new RowDataBean(getHareRowkeyStopKeyComposite(), weldeRioMetaTableColumnFamilyName,"","",""));
		
		AbsDataOperation iDo = new DeleteData(connection,weldeRioMetaTableName, rowDataBeanList);
		iDo.operation();

	}
	public List<RowDataBean> LoadData(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioMetaOperation LoadData");

		this.hbaseTableName = tableName;
		
		AbsDataOperation iDo = new LoadData(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyStartKeyComposite(),getHareRowkeyStopKeyComposite());	
		
		iDo.operation();
		
		return refreshDataBean(iDo.getListRowDataBean());
		
	}
	/**
	 * Checks only for the end-marker row written by putData, not for any column row.
	 */
	public boolean IsDataExist(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioMetaOperation LoadData");

		this.hbaseTableName = tableName;

		AbsDataOperation iDo = new CheckDataExist(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyStopKeyComposite());
		iDo.operation();
		
		return iDo.isDataExist();
		
	}	
	/**
	 * Each bean becomes a row whose key holds table, family, qualifier and datatype, with the
	 * other fields left empty. Only a put adds the marker row, and it goes after the column rows.
	 */
	private List<RowDataBean> preHandleData(List<RowDataBean> dataList,String actionData)
	{
		List<RowDataBean> rearrangeList = new ArrayList<RowDataBean>();
		RowDataBean temp = null;
		for(RowDataBean rdb :dataList)
		{

			temp = new RowDataBean(getHareRowkeyComposite(rdb), weldeRioMetaTableColumnFamilyName,"","","");
			
			rearrangeList.add(temp);
		}
		if(actionData.equals(this.actionTypePutData))
		{
			temp = new RowDataBean(getHareRowkeyStopKeyComposite(), weldeRioMetaTableColumnFamilyName,"","","");
			rearrangeList.add(temp);
		}
		return rearrangeList;
		
		
	}
	
	/**
	 * Example: table orders, family cf, qualifier name and datatype string give
	 * ordersq^o^pHare1q^o^pcfq^o^pnameq^o^pstring.
	 */
	public String getHareRowkeyComposite(RowDataBean rowDataBean)
	{
		return this.hbaseTableName + this.delimiterToken + this.rowkeyStartKey + this.delimiterToken + rowDataBean.getColumnFamily() + this.delimiterToken + rowDataBean.getQualifier()+ this.delimiterToken + rowDataBean.getDatatype();	
	}

	private String getHareRowkeyStartKeyComposite()
	{
		return this.hbaseTableName + this.delimiterToken + this.rowkeyStartKey;
	}
	/**
	 * The three trailing delimiters give the marker key five segments, like a column key. For
	 * orders the key splits into orders, Hare2 and three empty strings.
	 */
	private String getHareRowkeyStopKeyComposite()
	{
		return this.hbaseTableName + this.delimiterToken + this.rowkeyEndKey + this.delimiterToken + this.delimiterToken + this.delimiterToken;
	}
	
	/**
	 * Guava's Splitter keeps empty segments, so segments 2 to 4 map to family, qualifier and
	 * datatype. A key with fewer segments throws IndexOutOfBoundsException.
	 */
	private List<RowDataBean> refreshDataBean(List<RowDataBean> datalist)
	{
		List<RowDataBean> result = new ArrayList<RowDataBean>();
		RowDataBean temp = null;
		String rowkey = "";
		for(RowDataBean rdb : datalist)
		{
			rowkey = rdb.getRowkey();
			List<String> list = new ArrayList<String>();
			Iterable<String> itr = Splitter.on(this.delimiterToken).split(rowkey);
			for(String str : itr)
			{
				list.add(str);
			}
			rowkey = list.get(0);
			// Drops marker rows so that they never show up as columns.
			if(list.get(1).equals(this.rowkeyEndKey))
				continue;
			// Any row whose first segment differs from the current table name is discarded.
			if(rowkey.equals(this.hbaseTableName))
			{
				temp = new RowDataBean();
				temp.setColumnFamily(list.get(2));
				temp.setQualifier(list.get(3));
				temp.setDatatype(list.get(4));
				
				result.add(temp);	
			}

		}
		
		
		return result;
		
	}

    public String getWeldeRioMetaTableName() {
        return weldeRioMetaTableName;
    }

    public void setWeldeRioMetaTableName(String weldeRioMetaTableName) {
        this.weldeRioMetaTableName = weldeRioMetaTableName;
    }

    public String getWeldeRioMetaTableColumnFamilyName() {
        return weldeRioMetaTableColumnFamilyName;
    }

    public void setWeldeRioMetaTableColumnFamilyName(String weldeRioMetaTableColumnFamilyName) {
        this.weldeRioMetaTableColumnFamilyName = weldeRioMetaTableColumnFamilyName;
    }
}
