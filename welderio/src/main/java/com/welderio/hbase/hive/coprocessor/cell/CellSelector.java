/*
 * Chooses the aggregating HareCell for a strategy name. getInstance compares names
 * case-sensitively and returns a new cell on each call; a name matching no branch, including null
 * and NONE_STRING, gets a ValueCellString. COMBIN is the one name that yields null: callers test
 * isCombin and build a CombinationCell through getCombinInstance, which needs the function-usage
 * bean and the column metadata that getInstance does not take.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellSelector {
	
	private static final Logger logger = LoggerFactory.getLogger(CellSelector.class);
	
	public static final String STRATEGY_COMBIN = "COMBIN";
	public static String STRATEGY_SUM = "SUM";
	public static String STRATEGY_COUNT = "COUNT";
	public static String STRATEGY_AVG = "AVG";
	public static String STRATEGY_MAX = "MAX";
	public static String STRATEGY_MIN = "MIN";
	public static String STRATEGY_NONE_STRING = "NONE_STRING";
	public static String STRATEGY_NONE_NUMBER = "NONE_NUMBER";
	public static String STRATEGY_NONE_BYTEARRAY = "NONE_BYTEARRAY";
	public static String STRATEGY_DISTINCT = "DISTINCT";
	
	public static HareCell getInstance(String strategyType) {
		
		if (STRATEGY_SUM.equals(strategyType)) {
			logger.debug("Using Cell Type: Sum");
			return new SumCell();
			
		} else if (STRATEGY_COUNT.equals(strategyType)) {
			logger.debug("Using Cell Type: Count");
			return new CountCell();
			
		} else if (STRATEGY_AVG.equals(strategyType)) {
			logger.debug("Using Cell Type: Average");
			return new AvgCell();
			
		} else if (STRATEGY_MAX.equals(strategyType)) {
			logger.debug("Using Cell Type: Max");
			return new MaxCell();
			
		} else if (STRATEGY_MIN.equals(strategyType)) {
			logger.debug("Using Cell Type: Min");
			return new MinCell();
			
		} else if (STRATEGY_DISTINCT.equals(strategyType)) {
			logger.debug("Using Cell Type: DISTINCT");
			return new DistinctCell();
			
		} else if (STRATEGY_NONE_NUMBER.equals(strategyType)) {
			logger.debug("Using Cell Type: Number");
			return new ValueCellNumber();
			
		} else if (STRATEGY_NONE_BYTEARRAY.equals(strategyType)) {
			logger.debug("Using Cell Type: ByteArray");
			return new ValueCellByteArray();
			
		} else if (STRATEGY_COMBIN.equals(strategyType)) {
			logger.debug("Using Cell Type: Number");
			// No cell is made here, so callers must test isCombin first; calling a method on this
			// result throws NullPointerException.
			return null;

		} else {
			logger.debug("Using Cell Type: Value");
			return new ValueCellString();
		}
	}
	
	public static boolean isCombin(String strategyType) {
		return STRATEGY_COMBIN.equals(strategyType);
	}
	
	
	public static HareCell getCombinInstance(ColumnFunctionUsageBean funsBean, Map<String, Map<String, String>> columnMetaDataType) {
		return new CombinationCell(funsBean, columnMetaDataType);
	}
	
}
