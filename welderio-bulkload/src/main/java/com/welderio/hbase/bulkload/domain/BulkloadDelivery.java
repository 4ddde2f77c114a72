/*
 * Combines what one bulk load needs: the load type, the column layout, a BulkFile for the input
 * and a BulkTable for the target, plus job settings such as jar paths, timestamp and job name. The
 * constructor builds BulkColumns from the column list, and assignFile and asignTable attach the
 * file and the table afterwards. getConfiguration reads the Configuration stored on the BulkFile,
 * so assignFile must run before it.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.compress.Compression;

public class BulkloadDelivery {

	public enum BulkloadType {HBASE,HFILE}

	private BulkloadType bulkloadType;
	private boolean skipBadLine;
	private BulkFile bulkFile;
	private BulkTable bulkTable;
	private BulkColumns bulkColumns;

	private long timestamp;
	private String jarPath;
	private String indexJarPath;
	private String keyDesignRule;
	private String jobName;
	private String bkResultFilePath;
	private boolean doIndexJob;
	
	public BulkloadDelivery(BulkloadType bulkloadType, List<BulkColumn> columns , String keyDesignRule, boolean skipBadLine,
			long timestamp, String jarPath, String indexJarPath, String jobName, String bkResultFilePath, boolean doIndexJob) {
		
		this.bulkloadType  = bulkloadType;
		this.skipBadLine = skipBadLine;
		this.timestamp = timestamp;
		this.jarPath = jarPath;
		this.indexJarPath = indexJarPath;
		// Wrapped once here; the no-argument constructor leaves bulkColumns null until nothing
		// else sets it.
		this.bulkColumns = new BulkColumns(columns);
		this.keyDesignRule = keyDesignRule;
		this.jobName = jobName;
		this.bkResultFilePath = bkResultFilePath;
		this.doIndexJob = doIndexJob;
	}

	public BulkloadDelivery(){}

	/**
	 * Creates the file through the BulkFile factory and gives it conf right away, because its HDFS
	 * methods need a Configuration.
	 */
	public void assignFile(Connection conn,BulkFile.BulkFileType fileType, BulkFile.BulkFileLocation fileLocation,String filePath, String outputFolder, String separator, boolean existHeader, Configuration conf){
		this.bulkFile = BulkFile.createBulkFile(conn, fileType, fileLocation, filePath, outputFolder, existHeader, separator);
		this.bulkFile.setConf(conf);
	}

	public void asignTable(Connection conn, String tableName, List<MetaColumnFamily> cfList, boolean preSplit, int numberOfRegions, Compression.Algorithm compression, BulkTable.PreSplitAlgo  preSplitAlgo, String startKey,String endKey, String rowKeyRange) {
		this.bulkTable = new BulkTable(conn, tableName, cfList, preSplit, numberOfRegions, compression, preSplitAlgo, startKey, endKey, rowKeyRange);
	}

	/**
	 * Reads the protected conf field directly, which works because both classes are in the same
	 * package; before assignFile, bulkFile is null and this call throws.
	 */
	public Configuration getConfiguration() {
	 	return this.bulkFile.conf;
	}

	public boolean isDoIndexJob() {
		return doIndexJob;
	}

	public void setDoIndexJob(boolean doIndexJob) {
		this.doIndexJob = doIndexJob;
	}

	public BulkFile getBulkFile(){
		return this.bulkFile;
	}
	public BulkTable getBulkTable(){
		return bulkTable;
	}

	public BulkColumns getBulkColumns() {
		return bulkColumns;
	}
	
	public BulkloadType getBulkloadType(){
		return bulkloadType;
	}

	public  String getJarPath(){
		return jarPath;
	}
	
	public  String getIndexJarPath(){
		return indexJarPath;
	}

	public boolean isSkipBadLine() {
		return skipBadLine;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getKeyDesignRule() {
		return keyDesignRule;
	}
	
	public String getJobName() {
		return jobName;
	}

	public String getBkResultFilePath() {
		return bkResultFilePath;
	}

	
}
