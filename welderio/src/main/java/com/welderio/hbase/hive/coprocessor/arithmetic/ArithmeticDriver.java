/*
 * Evaluates a postfix expression given as comma-separated tokens, where a token is a numeric
 * literal, an operator symbol or a Hive column name. The constructors split the tokens and can
 * fill a map of column values, either by decoding an HBase row through column metadata or by
 * taking a ready map. calculate walks the tokens with a stack: operands are pushed, operator
 * tokens (as judged by Operation.isOperator) are built by OperationFactory, given their operands,
 * and their result is pushed. Column names are swapped for their values only when used, both as
 * operands and as the final result.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

import com.welderio.hbase.coprocessor.datatype.HareDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

public class ArithmeticDriver {

	private static final String COL_SEPARATOR = ",";

	private Stack<String> stack;
	private List<String> expression;
	private Map<String, Map<String, String>> columnMetaDataType;
	/**
	 * Hive column name to value as a string; tokens found here are replaced by their value when
	 * popped or returned.
	 */
	private Map<String, String> columnValueMap = new HashMap<>();


	public ArithmeticDriver() {
		stack = new Stack<String>();
	}

	/**
	 * With no column values, every operand token must be a numeric literal, otherwise setNum1 or
	 * setNum2 throws NumberFormatException.
	 */
	public ArithmeticDriver(String columnName) {
		this();
		setExpression(columnName);
	}

	/**
	 * columnMetaDataType must be non-null whenever keyValue is non-null, because setData reads its
	 * key set.
	 */
	public ArithmeticDriver(String columnName, List<Cell> keyValue, Map<String, Map<String, String>> columnMetaDataType) {
		this();
		this.columnMetaDataType = columnMetaDataType;
		setExpression(columnName);
		setData(keyValue);
	}

	/**
	 * The caller's map is used directly instead of decoding cells.
	 */
	public ArithmeticDriver(String columnName, Map<String, String> columnValueMap, Map<String, Map<String, String>> columnMetaDataType) {
		this();
		this.columnMetaDataType = columnMetaDataType;
		setExpression(columnName);
		this.columnValueMap = columnValueMap;
	}

	public String calculate() {
		for (String exp : expression) {
			if (Operation.isOperator(exp)) {
				Operation operation = OperationFactory.createOperation(exp);
				// The first pop is the right operand, so "a,b,-" gives a minus b; with a=3 and
				// b=4, "a,b,+,2,*" pushes 7, then 2, then 14.
				String operand2 = stack.pop();
				// NotOperation reads only num2, so the literal "1" just fills num1 and nothing
				// more is popped.
				String operand1 = (operation instanceof NotOperation == true) ? "1" : stack.pop();
				operation.setNum1(columnValueMap.containsKey(operand1) ? columnValueMap.get(operand1) : operand1);
				operation.setNum2(columnValueMap.containsKey(operand2) ? columnValueMap.get(operand2) : operand2);

				stack.push(operation.getResult());
			} else {
				stack.push(exp);
			}
		}

		// A well-formed expression leaves the stack empty here, so calculate can run again on the
		// same driver with the same result.
		String result = stack.pop();
		return (columnValueMap.containsKey(result)) ? columnValueMap.get(result) : result;
	}

	private void setExpression(String columnName) {
		// Tokens are not trimmed, so "a, b" yields the token " b", which matches no column.
		expression = Arrays.asList(columnName.split(COL_SEPARATOR));
	}

	@SuppressWarnings("unchecked")
	private void setData(List<Cell> keyValue) {
		if (keyValue != null) {
			HareDataType hareDataTypeConvert = new HareDataType();
			String column = null;
			String dataType = null;
			List<String> hiveColumnNameList = new ArrayList<String>(columnMetaDataType.keySet());
			Map<String, String> hbaseInfo = null;
			Map<String, byte[]> hbaseValue = new HashMap<>();




			// get required HBase column from column meta data
			for (String hiveColumnName : hiveColumnNameList) {
				hbaseInfo = columnMetaDataType.get(hiveColumnName);
				// The first key of each inner map is the HBase family:qualifier column, and its
				// value is the data type class name.
				column = new ArrayList<String>(hbaseInfo.keySet()).get(0);

				// Seeding with null keeps columns missing from this row in the map, so they are
				// converted from a null value.
				hbaseValue.put(column, null);
			}
			List<String> requiredHBaseColumn = new ArrayList<String>(hbaseValue.keySet());

			// extract hbase value that are required for each hive column 
			for (Cell kv : keyValue) {
				column = Bytes.toString(kv.getFamily()) + ":" + Bytes.toString(kv.getQualifier());
				if (requiredHBaseColumn.contains(column)) {
					hbaseValue.put(column, kv.getValue());
				}
			}

			// construct hive column value map for each hive column
			for (String hiveColumnName : hiveColumnNameList) {
				hbaseInfo = columnMetaDataType.get(hiveColumnName);
				column = new ArrayList<String>(hbaseInfo.keySet()).get(0);
				dataType = hbaseInfo.get(column);
				dataType = (dataType == null) ? String.class.getName() : dataType;
				columnValueMap.put(hiveColumnName, hareDataTypeConvert.toString(dataType, hbaseValue.get(column)));
			}
		}
	}


	private static class OperationFactory {

		/**
		 * Returns null for any symbol without a branch, so each token that Operation.isOperator
		 * accepts needs a branch here.
		 */
		public static Operation createOperation(String operator) {
			Operation operation = null;
			if (operator.equals("+")) {
				operation = new AddOperation();
			} else if (operator.equals("-")) {
				operation = new SubtractOperation();
			} else if (operator.equals("*")) {
				operation = new MultiplyOperation();
			} else if (operator.equals("/")) {
				operation = new DivideOperation();
			} else if (operator.equals("%")) {
				operation = new RemainderOperation();
			} else if (operator.equals("&")) {
				operation = new AndOperation();
			} else if (operator.equals("|")) {
				operation = new OrOperation();
			} else if (operator.equals("^")) {
				operation = new XorOperation();
			} else if (operator.equals("~")) {
				operation = new NotOperation();
			}
			return operation;
		}
	}
}
