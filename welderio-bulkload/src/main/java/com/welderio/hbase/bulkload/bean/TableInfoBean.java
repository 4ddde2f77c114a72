/*
 * Collects the table settings for a bulk load: name, column families, key design rule, compression
 * and the pre-split options. Except for keyDesignRule, these fields match the arguments
 * BulkloadDelivery.asignTable passes to BulkTable, where the pre-split fields choose how the table
 * is created.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;

public class TableInfoBean {
	private String tableName;
	private List<MetaColumnFamily> cfList;
	private String keyDesignRule;
	/**
	 * When false, BulkTable creates the table with no split points and ignores preSplitAlgo, the
	 * keys, regionCount and rowKeyRange.
	 */
	private boolean preSplit;
	private int regionCount;
	/**
	 * BulkTable puts this algorithm on every new column family; altering an existing table changes
	 * nothing when it is NONE.
	 */
	private Compression.Algorithm compression;
	/**
	 * With Default, BulkTable uses startKey, endKey and regionCount; any other value makes it read
	 * rowKeyRange as a comma-separated list of split keys.
	 */
	private BulkTable.PreSplitAlgo preSplitAlgo;
	private String startKey;
	private String endKey;
	/**
	 * For example "g,p" gives two split keys and so three regions.
	 */
	private String rowKeyRange;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public List<MetaColumnFamily> getCfList() {
		return cfList;
	}
	public void setCfList(List<MetaColumnFamily> cfList) {
		this.cfList = cfList;
	}
	public String getKeyDesignRule() {
		return keyDesignRule;
	}
	public void setKeyDesignRule(String keyDesignRule) {
		this.keyDesignRule = keyDesignRule;
	}
	public boolean isPreSplit() {
		return preSplit;
	}
	public void setPreSplit(boolean preSplit) {
		this.preSplit = preSplit;
	}
	public int getRegionCount() {
		return regionCount;
	}
	public void setRegionCount(int regionCount) {
		this.regionCount = regionCount;
	}
	public Compression.Algorithm getCompression() {
		return compression;
	}
	public void setCompression(Compression.Algorithm compression) {
		this.compression = compression;
	}
	public String getStartKey() {
		return startKey;
	}
	public void setStartKey(String startKey) {
		this.startKey = startKey;
	}
	public String getEndKey() {
		return endKey;
	}
	public void setEndKey(String endKey) {
		this.endKey = endKey;
	}
	public String getRowKeyRange() {
		return rowKeyRange;
	}
	public void setRowKeyRange(String rowKeyRange) {
		this.rowKeyRange = rowKeyRange;
	}
	public BulkTable.PreSplitAlgo getPreSplitAlgo() {
		return preSplitAlgo;
	}
	public void setPreSplitAlgo(BulkTable.PreSplitAlgo preSplitAlgo) {
		this.preSplitAlgo = preSplitAlgo;
	}

	
	
}
