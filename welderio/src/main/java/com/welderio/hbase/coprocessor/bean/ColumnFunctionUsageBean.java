/*
 * A mutable record describing how a column is used by functions: its name, its position, the
 * function names applied to it, and flags for arithmetic and combination use. A combination column
 * also carries the names of the columns it draws on and a raw Stack.
 */
package com.welderio.hbase.coprocessor.bean;

import java.util.List;
import java.util.Stack;

public class ColumnFunctionUsageBean {

	private String columnName;
	/**
	 * A primitive, so it reads 0 until it is set, whether or not the no-argument constructor was
	 * used.
	 */
	private int columnIndex;	
	private List<String> functionName;
	
	private boolean mathColumn;
	private List<String> columnNames;
	private boolean isCombinationColumn;
	/**
	 * A raw Stack with no element type, so callers must cast whatever they pop from it.
	 */
	private Stack combinationStack;
	
	/**
	 * Leaves every reference null and both flags false, so each value must be filled in through
	 * the setters.
	 */
	public ColumnFunctionUsageBean(){
		
	}
	
	/**
	 * Stores the given lists and stack as they are, so later changes the caller makes to them show
	 * through this bean.
	 */
	public ColumnFunctionUsageBean(
			String columnName,
			int columnIndex,
			List<String> functionName,
			boolean mathColumn,
			List<String> columnNames,
			boolean isCombinationColumn,
			Stack combinationStack){
		
		this.columnName = columnName;
		this.columnIndex = columnIndex;
		this.functionName = functionName;
		
		this.mathColumn = mathColumn;
		this.columnNames = columnNames;
		this.isCombinationColumn = isCombinationColumn;
		this.combinationStack = combinationStack;
	}
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	public List<String> getFunctionName() {
		return functionName;
	}
	public void setFunctionName(List<String> functionName) {
		this.functionName = functionName;
	}
	public boolean isMathColumn() {
		return mathColumn;
	}
	public void setMathColumn(boolean mathColumn) {
		this.mathColumn = mathColumn;
	}
	public List<String> getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
	public boolean isCombinationColumn() {
		return isCombinationColumn;
	}
	public void setCombinationColumn(boolean isCombinationColumn) {
		this.isCombinationColumn = isCombinationColumn;
	}
	/**
	 * Returns the stored stack itself, so popping from it changes this bean's state.
	 */
	public Stack getCombinationStack() {
		return combinationStack;
	}
	public void setCombinationStack(Stack combinationStack) {
		this.combinationStack = combinationStack;
	}
	
	@Override
	public String toString() {
		// Fields that were never set print as "null"; the stack prints its elements through
		// Stack's own toString.
		return "ColumnFunctionUsageBean [columnName=" + columnName + ", columnIndex=" + columnIndex + ", functionName="
				+ functionName + ", mathColumn=" + mathColumn + ", columnNames=" + columnNames
				+ ", isCombinationColumn=" + isCombinationColumn + ", combinationStack=" + combinationStack + "]";
	}
	
}
