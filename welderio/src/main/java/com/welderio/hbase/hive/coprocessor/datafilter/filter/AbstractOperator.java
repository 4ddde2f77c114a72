/*
 * Base for the filter operators, holding the operator name, the row's column values, the column
 * type metadata, the token list and the arithmetic vocabulary. handleFilterValue turns an
 * operator's postfix operand tokens into a stack of CellValue operands, which subclasses pop top
 * first.
 */
package com.welderio.hbase.hive.coprocessor.datafilter.filter;

import com.welderio.hbase.hive.coprocessor.datafilter.CellValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOperator {
	private static final Logger logger = LoggerFactory.getLogger(AbstractOperator.class);
	
	protected String operator;
	protected Map<String, byte[]> requiredColumnDataMap;
	protected Map<String, Map<String, String>> metaDataType;
	protected List<String> tokens;
	protected List<String> arithmeticToken;

	/**
	 * Execute the operator.
	 * 
	 * @return boolean result
	 */
	public abstract boolean execute() throws Exception;

	/**
	 * Handle tokens to get values, and to perform operation.
	 * 
	 * @param tokens
	 * @throws Exception 
	 */
	protected Stack<CellValue> handleFilterValue(List<String> tokens) throws Exception {
		logger.debug("RelationalOperator handleFilterValue : " + tokens.toString());
		
		Stack<CellValue> stack = new Stack<CellValue>();
		String token = "";
		CellValue cell = null;
		int size = tokens.size();
		
		// Index 0 holds the operator itself, so operands start at 1. For [">", "age",
		// "TOK_TABLE_OR_COL", "10"], the stack ends as [value of age, "10"].
		for (int i = 1; i < size; i++){
			token = tokens.get(i);
			if (arithmeticToken.contains(token)){
				ArithmeticOperator arithmeticOperator = new ArithmeticOperator(token, stack);
				arithmeticOperator.execute();
				cell = arithmeticOperator.getResult();
				stack.push(cell);
			} else if (token.equals("TOK_TABLE_OR_COL")){
				cell = stack.pop();
				String hiveColumnName = cell.getValueString();
				Map<String, String> columnMap = metaDataType.get(hiveColumnName);
				String hbaseColumnName = null;
				byte[] data = null;
				String datatype = null;
				if (null == columnMap) {
					data = requiredColumnDataMap.get(hiveColumnName);
					datatype = String.class.getName();
				} else {
					hbaseColumnName = new ArrayList<String>(columnMap.keySet()).get(0).toString();
					data = requiredColumnDataMap.get(hbaseColumnName);
					datatype = new ArrayList<String>(columnMap.values()).get(0).toString();

				}
				cell = new CellValue(datatype, data);
				logger.debug("RelationalOperator handleFilterValue : " + cell.toString());
				stack.push(cell);
			} else {
				// A leading quote marks a string literal, and the first and last characters are
				// dropped, so "'abc'" becomes "abc". An empty token throws here.
				if (token.substring(0, 1).equals("'")){
					token = token.substring(1, token.length() - 1);
				}
				cell = new CellValue(token);
				stack.push(cell);
			}
		}
		return stack;
	}
}
