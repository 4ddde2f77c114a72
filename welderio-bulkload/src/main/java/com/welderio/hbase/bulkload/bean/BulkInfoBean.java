/*
 * Holds the settings of one bulk-load run as plain properties: the column list, timestamp,
 * bad-line policy, load type, jar paths, job name and whether an index job follows. Its fields
 * line up with most of the arguments of the BulkloadDelivery constructor, which builds the working
 * BulkColumns from the column list and keeps the other values as they are.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;

import java.util.List;

public class BulkInfoBean {
	private List<BulkColumn> columns;
	private long timestamp;
	private boolean skipBadLine;
	private BulkloadDelivery.BulkloadType bulkloadType;
	private String jarPath;
	private String indexJarPath;
	private String jobName;
	/**
	 * Starts false, so the index job runs only when a caller sets this flag explicitly.
	 */
	private boolean doIndexJob = false;

	
	public boolean isDoIndexJob() {
		return doIndexJob;
	}
	public void setDoIndexJob(boolean doIndexJob) {
		this.doIndexJob = doIndexJob;
	}
	public List<BulkColumn> getColumns() {
		return columns;
	}
	public void setColumns(List<BulkColumn> columns) {
		this.columns = columns;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public boolean isSkipBadLine() {
		return skipBadLine;
	}
	public void setSkipBadLine(boolean skipBadLine) {
		this.skipBadLine = skipBadLine;
	}
	public BulkloadDelivery.BulkloadType getBulkloadType() {
		return bulkloadType;
	}
	public void setBulkloadType(BulkloadDelivery.BulkloadType bulkloadType) {
		this.bulkloadType = bulkloadType;
	}
	public String getJarPath() {
		return jarPath;
	}
	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
	}
	public String getIndexJarPath() {
		return indexJarPath;
	}
	public void setIndexJarPath(String indexJarPath) {
		this.indexJarPath = indexJarPath;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
}
