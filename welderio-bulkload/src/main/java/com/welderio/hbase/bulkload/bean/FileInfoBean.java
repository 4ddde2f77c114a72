/*
 * Describes the input file of a bulk load: its type, whether it is local or in HDFS, its path,
 * header flag and separator, plus the HFile output folder and the paths for result, log and info
 * files. Type, location, path, output folder, header flag and separator match the arguments of
 * BulkFile.createBulkFile, and bkResultFilePath matches an argument of the BulkloadDelivery
 * constructor.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkFile;

public class FileInfoBean {
	private BulkFile.BulkFileType fileType;
	private BulkFile.BulkFileLocation fileLocation;
	private String filePath;
	private String bkResultFilePath;
	/**
	 * May be left null or empty, in which case BulkFile.createOutputFolder later fills in a
	 * time-stamped folder under /hare-hfile/.
	 */
	private String outputFolder;
	/**
	 * When true, BulkFile.writeDataForNoHeader can produce a copy of the input without its first
	 * line.
	 */
	private boolean existHeader;
	private String separator;
	private String logFilePath;
	private String infoFilePath;
	
	public String getBkResultFilePath() {
		return bkResultFilePath;
	}
	public void setBkResultFilePath(String bkResultFilePath) {
		this.bkResultFilePath = bkResultFilePath;
	}
	public BulkFile.BulkFileType getFileType() {
		return fileType;
	}
	public void setFileType(BulkFile.BulkFileType fileType) {
		this.fileType = fileType;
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
	public String getOutputFolder() {
		return outputFolder;
	}
	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	public boolean isExistHeader() {
		return existHeader;
	}
	public void setExistHeader(boolean existHeader) {
		this.existHeader = existHeader;
	}
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	public String getLogFilePath() {
		return logFilePath;
	}
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}
	public String getInfoFilePath() {
		return infoFilePath;
	}
	public void setInfoFilePath(String infoFilePath) {
		this.infoFilePath = infoFilePath;
	}
	
}
