/*
 * Reports the state of one bulk-load job in separate groups: job timing, the file stage, the split
 * stage, and the job itself with its id, tracker link and map and reduce progress. Every field is
 * a String except existInServer, so times and progress percentages arrive already formatted and
 * are never parsed here. Each stage has its own status and error message, which lets a reader tell
 * which stage failed.
 */
package com.welderio.hbase.bulkload.bean;

public class BulkloadStatus {
	/**
	 * Defaults to true, so a new status counts as present on the server until a caller sets it to
	 * false.
	 */
	private boolean existInServer = true;
	private String jobName;
	private String startTime;
	private String finishTime;
	private String fileStatus;
	private String fileErrMessage;
	private String splitStatus;
	private String splitErrMessage;
	private String jobId;
	private String jobStatus;
	private String trackerLink;
	private String jobErrMessage;
	/**
	 * Kept as text, like reduceProgress, so any formatting of the percentage happens before it is
	 * stored here.
	 */
	private String mapProgress;
	private String reduceProgress;
	
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getFinishTime() {
		return finishTime;
	}
	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}
	
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}
	public String getTrackerLink() {
		return trackerLink;
	}
	public void setTrackerLink(String trackerLink) {
		this.trackerLink = trackerLink;
	}
	public String getMapProgress() {
		return mapProgress;
	}
	public void setMapProgress(String mapProgress) {
		this.mapProgress = mapProgress;
	}
	public String getReduceProgress() {
		return reduceProgress;
	}
	public void setReduceProgress(String reduceProgress) {
		this.reduceProgress = reduceProgress;
	}
	public String getJobErrMessage() {
		return jobErrMessage;
	}
	public void setJobErrMessage(String jobErrMessage) {
		this.jobErrMessage = jobErrMessage;
	}
	public String getFileStatus() {
		return fileStatus;
	}
	public void setFileStatus(String fileStatus) {
		this.fileStatus = fileStatus;
	}
	public String getSplitStatus() {
		return splitStatus;
	}
	public void setSplitStatus(String splitStatus) {
		this.splitStatus = splitStatus;
	}
	public String getFileErrMessage() {
		return fileErrMessage;
	}
	public void setFileErrMessage(String fileErrMessage) {
		this.fileErrMessage = fileErrMessage;
	}
	public String getSplitErrMessage() {
		return splitErrMessage;
	}
	public void setSplitErrMessage(String splitErrMessage) {
		this.splitErrMessage = splitErrMessage;
	}
	public boolean isExistInServer() {
		return existInServer;
	}
	public void setExistInServer(boolean existInServer) {
		this.existInServer = existInServer;
	}
	
}
