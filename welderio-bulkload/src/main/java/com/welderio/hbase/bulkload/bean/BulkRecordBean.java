/*
 * Carries the job name, file location, file path and pre-split flag for one bulk-load record, with
 * a getter and setter for each field and no logic of its own.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkFile;

public class BulkRecordBean {
	private String jobName;
	private BulkFile.BulkFileLocation fileLocation;
	private String filePath;
	private boolean preSplit;
	
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public BulkFile.BulkFileLocation getFileLocation() {
		return fileLocation;
	}
	public void setFileLocation(BulkFile.BulkFileLocation fileLocation) {
		this.fileLocation = fileLocation;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public boolean isPreSplit() {
		return preSplit;
	}
	public void setPreSplit(boolean preSplit) {
		this.preSplit = preSplit;
	}
	
}
