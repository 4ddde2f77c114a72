/*
 * Wraps a HareTable with the settings needed to create or alter the target HBase table.
 * createTable first copies the configured column families onto the table and then creates it,
 * either unsplit or pre-split. alterTable applies the compression setting to the families that
 * already exist.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class BulkTable {
	public static enum PreSplitAlgo{NONE,Default,Custom}
	
	private HareTable hareTable;
	private List<MetaColumnFamily> cfList;
	private boolean preSplit;
	private int numberOfRegions;
	private Compression.Algorithm compression;
	private PreSplitAlgo  preSplitAlgo;
	private String startKey;
	private String endKey;
	private String rowKeyRange;

	public  BulkTable(Connection conn, String tableName, List<MetaColumnFamily> cfList, boolean preSplit, int numberOfRegions, Compression.Algorithm compression, PreSplitAlgo  preSplitAlgo, String startKey,String endKey, String rowKeyRange){
		this.hareTable = new HareTable(conn, tableName);
		this.cfList = cfList;
		this.preSplit = preSplit;
		this.numberOfRegions = numberOfRegions;
		this.compression = compression;
		this.preSplitAlgo = preSplitAlgo;
		this.startKey = startKey;
		this.endKey = endKey;
		this.rowKeyRange = rowKeyRange;
	}
	
	public boolean exist() throws Exception {
		return hareTable.exists();
	}
	/**
	 * Prints the table name and family count, then returns the first family's name; an empty
	 * family list makes get(0) throw.
	 */
	public String getFirstColumnFamilyName() throws Exception{
		System.out.println(hareTable.getName());
		System.out.println(hareTable.getColumnFamilyInfo().size());
		return this.hareTable.getColumnFamilyInfo().get(0).getColumnFamilyName();
	}

	/**
	 * Each family is rebuilt from its name and version count and given the table-wide compression,
	 * so other settings on the supplied family objects are not carried over. The families must be
	 * added before the create call.
	 */
	public void createTable() throws Exception{
		for(MetaColumnFamily oriCf : cfList){
			MetaColumnFamily cf = new MetaColumnFamily(oriCf.getName());
			cf.setVersions(oriCf.getVersions());
			cf.setCompression(compression);
			hareTable.addColumnFamilies(cf);
		}
		if (this.preSplit) {
			createTableWithPreSplit();
		} else {
			createTableWithoutPreSplit();
		}
	}
	
	private void createTableWithPreSplit()throws Exception {
		// Any algorithm other than Default, including NONE, goes through the custom split branch
		// and needs rowKeyRange.
		if (preSplitAlgo.equals(PreSplitAlgo.Default)) {
			hareTable.createWithDefaultPreSplit(Bytes.toBytes(startKey), Bytes.toBytes(endKey), this.numberOfRegions);
		} else {
			// Example: "a,m,t" gives three split keys, one byte array per key.
			String[] splits = this.rowKeyRange.split(",");
			byte[][] region = new byte[splits.length][];
			for(int i=0; i<splits.length; i++){
				region[i] = Bytes.toBytes(splits[i]);
			}
			hareTable.createWithCustomPreSplit(region);
		}
	}

	private void createTableWithoutPreSplit()throws Exception {
		hareTable.create();
	}
	
	public void alterTable()throws Exception {
		// NONE leaves existing families untouched; any other algorithm is written to every family,
		// one update per family.
		if(!compression.equals(Compression.Algorithm.NONE)){
			for(MetaColumnFamily cf: hareTable.getColumnFamilyInfo()){
				cf.setCompression(compression);
				hareTable.updateColumnFamily(cf);
			}
		} 
	}
	
	public String getTableName() {
		return hareTable.getName();
	}
	public HareTable getHareTable(){
		return hareTable;
	}
	public List<MetaColumnFamily> getCfList() {
		return cfList;
	}

	public boolean isPreSplit() {
		return preSplit;
	}

	public int getNumberOfRegions() {
		return numberOfRegions;
	}

	public Compression.Algorithm getCompression() {
		return compression;
	}	
}
