/*
 * Decides whether one HBase row passes a Hive filter condition. getResult first gathers the needed
 * column values from the row's cells into a map keyed by HBase column name. It then walks the
 * condition tokens in postfix order, hands each to a relational, logical or other operator, and
 * stacks the "true"/"false" outcomes. needToCompareCondition is instance state written by
 * analyzeColumns and read by getResult, so its value carries over between calls on one instance.
 */
package com.welderio.hbase.hive.coprocessor.datafilter;

import com.welderio.hbase.hive.coprocessor.datafilter.filter.LogicalOperator;
import com.welderio.hbase.hive.coprocessor.datafilter.filter.OtherOperator;
import com.welderio.hbase.hive.coprocessor.datafilter.filter.RelationalOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterCoprocessor {
	
	private static final Logger logger = LoggerFactory.getLogger(FilterCoprocessor.class);
	private boolean needToCompareCondition = false;

	/**
	 * Main processing of data filter, analyzing the filter condition and needed
	 * columns.
	 */
	public boolean getResult(List<Cell> data, 
			List<String> requiredColumns, 
			List<List<String>> tokens,
			Map<String, Map<String, String>> metaDataType,
			OperatorTokenBean tokensBean) 
					throws Exception {
		logger.debug("FilterClient getResult");
		boolean result = false;

		// Without condition tokens there is no filter, so the row passes.
		if (null == tokens || tokens.size() == 0) {
			return true;
		}

		Map<String, byte[]> requiredColumnDataMap = analyzeColumns(data,
				requiredColumns, metaDataType);

		// When the flag is set, the condition is skipped and the row is rejected with false.
		if (!needToCompareCondition) {
			result = analyzeFilterCondition(requiredColumnDataMap, tokens, metaDataType, tokensBean);
		}

		return result;
	}

	/**
	 * Analyzing the columns for the SQL processing, and get the byte[].
	 * When appending, the related parts must be defined here.
	 * 
	 * @return requiredColumnDataMap 
	 *         key: column name
	 *         value: byte[] data
	 */
	private Map<String, byte[]> analyzeColumns(List<Cell> data, List<String> requiredColumns, Map<String, Map<String, String>> metaDataType) {

		logger.debug("FilterClient analyzeColumns" + requiredColumns);
		
		List<String> requiredList = new ArrayList<String>();
		String hbaseColumnName = "";
		// Hive names are translated through metaDataType, whose inner map keys are HBase column
		// names. A name without an entry is used as it stands, and each name is added once.
		for (String hiveColumnName : requiredColumns) {
			Map<String, String> temp = metaDataType.get(hiveColumnName);
			if(null == temp){
				if (!requiredList.contains(hiveColumnName)) {
					requiredList.add(hiveColumnName);			
				}
				continue;
			}
			// Only the last key iterated is kept, so one entry per column is expected.
			for (String name : temp.keySet()) {
				hbaseColumnName = name;
			}
			if (!requiredList.contains(hbaseColumnName)) {
				requiredList.add(hbaseColumnName);			
			}
		}

		Map<String, byte[]> result = new HashMap<String, byte[]>();

		// ":key" stands for the row key, taken from the first cell, so data must hold at least one
		// cell in that case.
		if (requiredList.contains(":key")) {
			result.put(":key", data.get(0).getRow());
			requiredList.remove(":key");
		}

		int requiredListSize = requiredList.size();
		if (requiredListSize == 0) {
			return result;
		}
		
		// Presetting each required column to null makes columns absent from this row appear as
		// null entries rather than missing keys.
		for(String columnname : requiredList){
			result.put(columnname, null);
		}
				
		for (Cell kv : data) {
			String cfName = Bytes.toString(kv.getFamily());
			String qualifierName = Bytes.toString(kv.getQualifier());

			// Cells are matched by "family:qualifier", and a later cell with the same name
			// overwrites the earlier value.
			String columnName = cfName + ":" + qualifierName;
			if(requiredList.contains(columnName)){
				result.put(columnName, kv.getValue());
			}
		}
		
		needToCompareCondition = result.isEmpty();
		
		return result;
	}

	/**
	 * Analyzing filter condition from tokens.
	 * The tokens extracted from HQL by ASTTree.
	 * 
	 * tokenBean structure
	 * tokens.get(x).get(0) : operator
	 * tokens.get(x).get(y) : operator's qualifier ($1, $2...)
	 * 
	 * @param requiredColumnDataMap 
	 *                  key: column name
	 * 				    value: byte[] data
	 * @param tokens
	 * @param metaDataType 
	 * @param tokensBean 
	 * @return result 
	 */
	private boolean analyzeFilterCondition(
			Map<String, byte[]> requiredColumnDataMap, 
			List<List<String>> tokens, 
			Map<String, Map<String, String>> metaDataType,
			OperatorTokenBean tokensBean) throws Exception {
		logger.debug("FilterClient executeFilter");
		
		List<String> content = null;
		String operator = "";
		boolean result = false;
		Stack<String> stackResult = new Stack<String>();
		
		List<String> logicalToken = tokensBean.getLogicalTokens();
		List<String> relationalToken = tokensBean.getRelationalTokens();

		// Each relational or other entry evaluates its own operands and pushes a result, while
		// each logical entry pops the two latest results. For [[=, ...], [>, ...], [AND]] giving
		// true then false, AND pops both and pushes false, which is returned.
		for (int i = 0; i < tokens.size(); i++) {
			content = tokens.get(i);
			operator = content.get(0);
			
			if (relationalToken.contains(operator)) {
				RelationalOperator relationalOperator = new RelationalOperator(operator, content, requiredColumnDataMap, metaDataType, tokensBean);
				result = relationalOperator.execute();
			} else if(logicalToken.contains(operator.toUpperCase())){
				LogicalOperator logicalOperator = new LogicalOperator(operator.toUpperCase(), stackResult);
				result = logicalOperator.execute();
			} else {
				OtherOperator otherOperator = new OtherOperator(operator, content, requiredColumnDataMap, metaDataType, tokensBean);
				result = otherOperator.execute();
			}
			stackResult.push(String.valueOf(result));
		}		
		result = Boolean.valueOf(stackResult.pop());
		return result;
	}

}
