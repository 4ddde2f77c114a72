/*
 * Holds one task-queue entry: a table name plus four string fields (status, file path, job id,
 * index columns), each paired with a fixed qualifier name that a caller can use as the column to
 * store it under. The public status strings name the values a caller may put in status. The copy
 * constructor reads another bean through its getters, and toString prints every field except
 * indexColumns.
 */
package com.welderio.hbase.metastore.bean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeldeRioTaskQueueBean {
	private static Log logger = LogFactory.getLog(WeldeRioTaskQueueBean.class.getName());
	private String tableName;
	/**
	 * These are plain public statics, not constants, so any code can reassign them and every bean
	 * sees the change.
	 */
	public static String StatusProcess = "Process";
	public static String StatusComplete = "Complete";
	public static String StatusFailed = "Failed";
	
	/**
	 * The qualifier names have getters but no setters, so every instance reports the same four
	 * names.
	 */
	private String statusQualifier = "status";
	private String filePathQualifier = "filepath";
	private String jobIdQualifier = "jobId";
	private String indexColumnsQualifier = "indexColumns";
	
	/**
	 * These four start as empty strings, so a bean built with the no-argument constructor returns
	 * "" for them, while tableName stays null.
	 */
	private String status = "";
	private String filePath = "";
	private String jobId = "";
	private String indexColumns = "";
	
	public WeldeRioTaskQueueBean(){		
	}
	
	public WeldeRioTaskQueueBean(String tableName, String status, String jobId, String filepath, String indexColumns){
		this.tableName = tableName;
		this.status = status;
		this.jobId = jobId;
		this.filePath = filepath;
		this.indexColumns = indexColumns;
	}
	
	/**
	 * Takes each field from the other bean through its getter; the qualifier names are not copied
	 * and keep their defaults.
	 */
	public WeldeRioTaskQueueBean(WeldeRioTaskQueueBean bean){
		this.tableName = bean.getTableName();
		this.status = bean.getStatus();
		this.jobId = bean.getJobId();
		this.filePath = bean.getFilePath();
		this.indexColumns = bean.getIndexColumns();
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getJobId() {
		return jobId;
	}
	
	public String getIndexColumns() {
		return indexColumns;
	}
	public void setIndexColumns(String indexColumns) {
		this.indexColumns = indexColumns;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getStatusQualifier() {
		return statusQualifier;
	}

	public String getFilePathQualifier() {
		return filePathQualifier;
	}

	public String getJobIdQualifier() {
		return jobIdQualifier;
	}
	
	public String getIndexColumnsQualifier() {
		return indexColumnsQualifier;
	}

	
	/**
	 * indexColumns is left out of this text, so two beans that differ only in index columns print
	 * the same.
	 */
	public String toString(){		
		return String.format("tableName : %s, status : %s, FilePath : %s, jobId %s ", 
				this.tableName, this.status, this.filePath, this.jobId);
	}

	
}
