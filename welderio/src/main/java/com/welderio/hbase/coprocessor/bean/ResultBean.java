package com.welderio.hbase.coprocessor.bean;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.List;
import java.util.Map;

/**
 * Pairs result cells keyed by string with the column heads describing them. Both fields start null
 * until set.
 */
public class ResultBean {

	private Map<String, List<HareCell>> resultMap;
	private List<ColumnBean> resultHeads;
	
	/**
	 * @return the resultMap
	 */
	public Map<String, List<HareCell>> getResultMap() {
		return resultMap;
	}

	/**
	 * @param resultMap the resultMap to set
	 */
	public void setResultMap(Map<String, List<HareCell>> resultMap) {
		// The map is stored and later returned by reference, not copied.
		this.resultMap = resultMap;
	}

	/**
	 * @return the resultHeads
	 */
	public List<ColumnBean> getResultHeads() {
		return resultHeads;
	}

	/**
	 * @param resultHeads the resultHeads to set
	 */
	public void setResultHeads(List<ColumnBean> resultHeads) {
		this.resultHeads = resultHeads;
	}

}
