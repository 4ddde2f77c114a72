/*
 * Tracks one task record per data table in a single HBase row, with status, file path, job id and
 * index columns stored as separate cells. Each public data method sets hbaseTableName first, and
 * getHareRowkeyComposite reads it, so the row key targets the table named in the latest call.
 * Writes go through preHandleData, which makes a cell only for fields that are non-null and
 * non-empty. An empty string is therefore never written and cannot blank a stored value; removing
 * a field takes deleteData. Reads load the row, and compositeBean maps the cells back onto a bean
 * by qualifier.
 */
package com.welderio.hbase.metastore.service;

import com.welderio.hbase.metastore.bean.WeldeRioTaskQueueBean;
import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.operation.AbsDataOperation;
import com.welderio.hbase.metastore.operation.AbsTableOperation;
import com.welderio.hbase.metastore.operation.CheckDataExist;
import com.welderio.hbase.metastore.operation.CheckTableExist;
import com.welderio.hbase.metastore.operation.CreateTable;
import com.welderio.hbase.metastore.operation.DeleteData;
import com.welderio.hbase.metastore.operation.DropData;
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
public class WeldeRioTaskQueueService{
	
	
	private static Log logger = LogFactory.getLog(WeldeRioTaskQueueService.class.getName());
	
	/**
	 * Read by getHareRowkeyComposite, so it must be set before any key is built.
	 */
	private String hbaseTableName = "";
	private String weldeRioMetaTableName = "WeldeRioHtableMeta";
	private String weldeRioMetaTableColumnFamilyName = "HAREDBMETA";
	private String delimiterToken = "q^o^p"; 
	private String rowkeyStartKey = "Hare1";
	private String rowkeyEndKey = "Hare2";
	
	
	public void createHBaseMetaTable(Connection connection) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService createHBaseMetaTable");
		AbsTableOperation iTp = new CreateTable(connection, weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName);
		
		iTp.operation();
		
	}
	
	public void dropHBaseMetaTable(Connection connection) throws Exception
	 {
		logger.debug("WeldeRioTaskQueueService dropHBaseMetaTable");
		AbsTableOperation iTp = new DropTable(connection,weldeRioMetaTableName);
		
		iTp.operation();
		
	}
	
	public boolean IsHBaseMetaTableExist(Connection connection) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService IsHBaseMetaTableExist");
		AbsTableOperation iTp = new CheckTableExist(connection,weldeRioMetaTableName);		
		iTp.operation();
		return  iTp.isTableExist();

	}
	
	/*
	 * Only Store one table information
	 */
	public void putData(Connection connection,WeldeRioTaskQueueBean haredbtaskbean) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService putData");
		// The row comes from the bean's table name. A bean whose fields are all null or empty
		// gives PutData an empty list.
		this.hbaseTableName = haredbtaskbean.getTableName();
		
		AbsDataOperation iDo = new PutData(connection,weldeRioMetaTableName, preHandleData(haredbtaskbean));
		
		iDo.operation();
			
	}
	
	
	/*
	 * Only Store one table information
	 */
	public void changeTaskStatus(Connection connection, WeldeRioTaskQueueBean bean ) throws Exception
	{
		// The fields are blanked on a new instance, not on the caller's bean, so that
		// preHandleData emits only the status cell.
		WeldeRioTaskQueueBean bean2 = new WeldeRioTaskQueueBean(bean);
		
		this.hbaseTableName = bean2.getTableName();
		// clear filepath value
		bean2.setFilePath("");
		bean2.setJobId("");
		bean2.setIndexColumns("");
		
		putData(connection,bean2);
			
	}
	
	/*
	 * Only Store one table information
	 */
	public void changeTaskIndexColumns(Connection connection, WeldeRioTaskQueueBean bean ) throws Exception
	{
		// Same pattern as changeTaskStatus: only the index-columns cell is emitted, and nothing is
		// written if that field is empty.
		WeldeRioTaskQueueBean bean2 = new WeldeRioTaskQueueBean(bean);
		
		this.hbaseTableName = bean2.getTableName();
		// clear filepath value
		bean2.setFilePath("");
		bean2.setJobId("");
		bean2.setStatus("");
		
		putData(connection,bean2);
			
	}		
	
	/**
	 * Builds one entry per qualifier on the table's row with empty values and hands the list to
	 * DeleteData. This is the way to remove a stored field, since putData skips empty values.
	 */
	public void deleteData(Connection connection,String tableName,List<String> qualifierList) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService deleteData");
		this.hbaseTableName = tableName;
		AbsDataOperation iDo = new DeleteData(connection,weldeRioMetaTableName, preHandleDeleteData(qualifierList));
		
		iDo.operation();
	}
	
	
	/**
	 * Removes the table's row through DropData, found by the table's key and the meta column
	 * family.
	 */
	public void dropData(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService dropData");
		this.hbaseTableName = tableName;

        // delete the table's row
		AbsDataOperation iDo = new DropData(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyComposite());
        iDo.operation();
	}
	
	/**
	 * The status comes from the loaded bean, so it is the bean's default when no status cell was
	 * stored.
	 */
	public String getTaskStatus(Connection connection,String tableName) throws Exception
	{
		
		this.hbaseTableName = tableName;
		WeldeRioTaskQueueBean bean = this.LoadData(connection,tableName);
		return bean.getStatus();
		
	}
	
	
	public List<String> getTaskIndexColumns(Connection connection,String tableName) throws Exception
	{
		List<String> list = new ArrayList<String>();
		
		this.hbaseTableName = tableName;
		WeldeRioTaskQueueBean bean = this.LoadData(connection,tableName);
		
		// Index columns are stored as one comma-separated cell: a,b,c gives [a, b, c], and null or
		// empty gives an empty list. String.split drops trailing empty parts, so a,b, gives [a,
		// b].
		if(null != bean.getIndexColumns() && !bean.getIndexColumns().equals(""))
		{
			String[] indexcolumns = bean.getIndexColumns().split(",");		
			for(String temp : indexcolumns)
				list.add(temp);
			return list;
		}		
			return list;
	}	
	
	
	/**
	 * Reads only the table's one row. The bean's table name comes from hbaseTableName, not from
	 * the row.
	 */
	public WeldeRioTaskQueueBean LoadData(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService LoadData");
		this.hbaseTableName = tableName;
		
		AbsDataOperation iDo = new LoadData(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyComposite());	
		
		iDo.operation();
		List<RowDataBean> list = iDo.getListRowDataBean();
		
		return compositeBean(list);
		
	}
	/**
	 * Asks CheckDataExist about the table's single row key.
	 */
	public boolean IsDataExist(Connection connection,String tableName) throws Exception
	{
		logger.debug("WeldeRioTaskQueueService IsDataExist");
		this.hbaseTableName = tableName;

		AbsDataOperation iDo = new CheckDataExist(connection,weldeRioMetaTableName,weldeRioMetaTableColumnFamilyName,getHareRowkeyComposite());
		iDo.operation();
		
		return iDo.isDataExist();
		
	}	
	

	private List<RowDataBean> preHandleData(WeldeRioTaskQueueBean bean)
	{
		List<RowDataBean> dataList = new ArrayList<RowDataBean>();
		
		
		String rowkey = getHareRowkeyComposite();
		
		// The qualifier names come from the bean's getters, so compositeBean must use the same
		// getters to read the cells back.
		if( null != bean.getStatus() && !bean.getStatus().equals("")){
			RowDataBean temp = new RowDataBean(rowkey, weldeRioMetaTableColumnFamilyName,bean.getStatusQualifier(),bean.getStatus(),"");		
			dataList.add(temp);
		}
		if( null != bean.getFilePath() && !bean.getFilePath().equals("")){
			RowDataBean temp = new RowDataBean(rowkey, weldeRioMetaTableColumnFamilyName,bean.getFilePathQualifier(),bean.getFilePath(),"");		
			dataList.add(temp);
		}
		if( null != bean.getJobId() && !bean.getJobId().equals("")){
			RowDataBean temp = new RowDataBean(rowkey, weldeRioMetaTableColumnFamilyName,bean.getJobIdQualifier(),bean.getJobId(),"");		
			dataList.add(temp);
		}

		if( null != bean.getIndexColumns() && !bean.getIndexColumns().equals("")){
			RowDataBean temp = new RowDataBean(rowkey, weldeRioMetaTableColumnFamilyName,bean.getIndexColumnsQualifier(),bean.getIndexColumns(),"");		
			dataList.add(temp);
		}
		
		return dataList;
		
		
	}

	/**
	 * Every entry shares the table's row key and differs only by qualifier. An empty list gives an
	 * empty delete list.
	 */
	private List<RowDataBean> preHandleDeleteData(List<String> list)
	{
		List<RowDataBean> dataList = new ArrayList<RowDataBean>();
		
		
		String rowkey = getHareRowkeyComposite();
		
		for(String qualifier : list)
		{
			RowDataBean temp = new RowDataBean(rowkey, weldeRioMetaTableColumnFamilyName,qualifier,"","");
			dataList.add(temp);
		}
		
		return dataList;
		
		
	}	
	
	/**
	 * Compares each cell's qualifier with the four qualifier names in the order status, file path,
	 * job id, index columns, and stops at the first match. Cells with any other qualifier are
	 * ignored, and a field with no cell keeps its default.
	 */
	private WeldeRioTaskQueueBean compositeBean(List<RowDataBean> datalist)
	{
		WeldeRioTaskQueueBean bean = new WeldeRioTaskQueueBean();
		bean.setTableName(this.hbaseTableName);
		
		for(RowDataBean rdb : datalist)
		{
			if(rdb.getQualifier().equals(bean.getStatusQualifier()))
			{	bean.setStatus(rdb.getValue()); continue;}
			if(rdb.getQualifier().equals(bean.getFilePathQualifier()))
			{	bean.setFilePath(rdb.getValue()); continue;}
			if(rdb.getQualifier().equals(bean.getJobIdQualifier()))
			{	bean.setJobId(rdb.getValue()); continue;}

			if(rdb.getQualifier().equals(bean.getIndexColumnsQualifier()))
			{	bean.setIndexColumns(rdb.getValue()); continue;}	 			

		}
		
		return bean;
	}	
	/**
	 * WeldeRioMetaService keys start with the data table's own name instead, so the two services
	 * use different key prefixes in the same default meta table.
	 */
	public String getHareRowkeyComposite()
	{
		// The key begins with the meta table name rather than the table name. For "orders" it is
		// "WeldeRioHtableMetaq^o^pHare1q^o^porders".
		return this.weldeRioMetaTableName + this.delimiterToken + this.rowkeyStartKey + this.delimiterToken + this.hbaseTableName;	
	}

	
	private String getHareRowkeyStartKeyComposite()
	{
		return this.weldeRioMetaTableName + this.delimiterToken + this.rowkeyStartKey;
	}
	private String getHareRowkeyStopKeyComposite()
	{
		return this.weldeRioMetaTableName + this.delimiterToken + this.rowkeyEndKey;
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
