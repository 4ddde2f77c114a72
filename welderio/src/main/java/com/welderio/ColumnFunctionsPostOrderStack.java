package com.welderio;

import static com.welderio.ResolveSymbolConstant.TOK_FUNCTION;
import static com.welderio.ResolveSymbolConstant.TOK_FUNCTIONDI;
import static com.welderio.hbase.hive.coprocessor.cell.CellSelector.STRATEGY_DISTINCT;
import static com.welderio.hbase.hive.coprocessor.cell.CellSelector.STRATEGY_NONE_NUMBER;
import static com.welderio.hbase.hive.coprocessor.cell.CellSelector.STRATEGY_NONE_STRING;

import com.google.common.base.Joiner;
import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.hive.coprocessor.arithmetic.Operation;
import com.welderio.hbase.hive.coprocessor.cell.CellSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * if column has no process function,<br>column(<b>columnName</b>) is the value <br>first function(<b>functionName</b>) is a NONE strategy <br> 
 * if column has process functions, <br>the functions are collected in <b>functionNames</b> and the column in <b>columnName</b><br>
 * <p>example:<br>
 * "SUM({@literal <column Name>})" or "COUNT(DISTINCT {@literal <column Name>})" </p>
 * <li>setting <b>columnName</b> to the column </li>
 * <li>adding the function (and "DISTINCT" if present) into <b>functionNames</b> </li>
 */
public class ColumnFunctionsPostOrderStack {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used with matches(), so the whole string must fit: optional minus, digits, optional
	 * fraction. "-12.5" matches; "+1" and ".5" do not.
	 */
	private String REGEXNUMBER = "-?\\d+(\\.\\d+)?";
	private String columnName;
	private List<String> functionNames;
	private List<String> columnNames;  // will contain column name and function name
	/**
	 * These flags are only ever set to true, so a reused instance keeps them from an earlier call.
	 */
	private boolean containMathColumn = false;
	private boolean combinationColumn = false;  // if this parse columns contain some columns then true
	private Stack combinStack;
	
	/**
	 * @function 1.process single column, ex: "a" or "1" or "table.a".
	 * 			 2.process column with functions and operators, collecting function beans in the combination stack.
	 * 			 3.process column with functions only, collecting functions and column name via the operator stack.
	 * 			 4.process column without functions, ex: "a + b", the joined columns become the column name.
	 * @param tableName
	 * @param columnNames
	 * @param tableMetaDataMaps
	 */
	public void processorColumns(String tableName 
						   , List<String> columnNames
						   , Map<String, Map<String, Map<String, String>>> tableMetaDataMaps){
		logger.info("process function stack start"); 
		List<String> functionNames = new ArrayList<String>();
		Stack<String> operatorStack = new Stack<String>();
		this.columnNames = new ArrayList<String>();
		this.combinStack = new Stack();
		// Exactly one token: a literal number or a column, possibly table-qualified.
		if(columnNames.size() == 1){ // "column" or "1" or "column.column"
			String columnName = removeTableName(columnNames.get(0));

			/** a single number is treated as a math column without processing */	
			if(columnName.matches(REGEXNUMBER)){
				this.containMathColumn = true;
				this.setColumnName(columnName);
				functionNames.add(STRATEGY_NONE_STRING);
			} else { // "column"
				
				// tableMetaDataMaps must hold tableName, or the next line fails.
				Map<String, Map<String, String>> metaDataMaps = tableMetaDataMaps.get(tableName);
				String dataType = String.class.getName(); // default data type is String
				Map<String, String> hbaseInfo = metaDataMaps.get(columnName);
				
				/** get data type from meta data that will get from hbase */
				if(hbaseInfo != null){
					// Only the first value of the column's metadata map is read as the type name.
					// An empty map throws here.
					ArrayList<String> columnValue = new ArrayList<String>(hbaseInfo.values());
					dataType = columnValue.get(0); 
				}
				/** choose CellSelector.STRATEGY_NONE_STRING/CellSelector.STRATEGY_NONE_NUMBER <br> 
				 * so the caller does not transform numbers to string. */
				if(isNumber(dataType)){
					functionNames.add(STRATEGY_NONE_NUMBER);
				} else{
					functionNames.add(STRATEGY_NONE_STRING);
				}
				this.setColumnName(columnName);
			}
		} 
		/** if column names contain TOK_FUNCTION or TOK_FUNCTIONDI and an operator then it is a combination column.<br> */
		else if ((columnNames.contains(TOK_FUNCTION) || columnNames.contains(TOK_FUNCTIONDI)) && 
				    CollectionUtils.containsAny(columnNames, Operation.getAllOperator())){
			/*	example: 
			 * 
				0 = TOK_FUNCTION
				1 = 10
				2 = TOKTABNAME
				3 = test
				4 = ID
			   or
			   	 0  =  TOK_FUNCTIONDI
                 1  =  MAX
                 2  =  self
                 3  =  +
                 4  =  self			   
			*/
			this.combinationColumn = true;
			/** 1. put and pop column names for operator */
			for(int i=0;i<columnNames.size();i++){
				String columnName = columnNames.get(i);
				boolean isDI = false;
				/** if column name is "TOK_FUNCTION" or "TOK_FUNCTIONDI" then pop functions */
				if(TOK_FUNCTION.equals(columnName) || (isDI = TOK_FUNCTIONDI.equals(columnName))){
					String tempColumnName = "";
					List<String> tempFunctions = new ArrayList<String>();
					/** if column name is "TOK_FUNCTIONDI" both add DISTINCT to temp function */
					if(isDI){
						tempFunctions.add(STRATEGY_DISTINCT);
					}
					// The loop ends only at an aggregate name. If none is on the stack, pop throws
					// EmptyStackException.
					while(true){
						/** pop elements until a function is reached */
						combinStack.pop();
						String elm = operatorStack.pop();
						/** if element is an aggregate function, then build the combination bean */
						if(AggregationUtil.isFunction(elm)){
							tempFunctions.add(AggregationUtil.getUpperCaseFunctionName(elm));
							/** cut "," */
							tempColumnName = tempColumnName.substring(0, tempColumnName.length()-1);
							CombinationBean combinBean = new CombinationBean(tempFunctions,tempColumnName);
							// The bean goes only onto combinStack, not onto operatorStack.
							combinStack.push(combinBean);
							break;
						}
						tempColumnName = elm + "," + tempColumnName;
					}
				} else {
					operatorStack.push(columnName);
					combinStack.push(columnName);
				}
			}
			// In this branch "COMBIN" is the only function name, and columnName is not set.
			functionNames.add("COMBIN");
		} else if (columnNames.contains(TOK_FUNCTION) || columnNames.contains(TOK_FUNCTIONDI)){
			
			/*	example: MAX(10+-11) 
			 * 
			 * 0 = TOK_FUNCTIONDI
			 * 1 = MAX
			 * 2 = 10
			 * 3 = -11
			 * 4 = +
			 * 5 = TOK_TABLE_OR_COL
			 * 6 = score
			 * 
				 	0 = TOK_FUNCTION
					1 = 10
					2 = +
					3 = TOKTABNAME
					4 = test
					5 = ID
			*/

			/** 1. put and pop column names for operator */
			for(int i=0;i<columnNames.size();i++){
				// Each function token folds the top two stack entries into functionNames and
				// columnName, then leaves "" as a placeholder. For [MAX, SUM, a, TOK_FUNCTION,
				// TOK_FUNCTION], the first token gives [SUM] and column a. The second pops "" and
				// MAX, giving [SUM, MAX], rendered MAX(SUM(a)).
				String columnName = columnNames.get(i);
				/** pop operator stack */
				if(TOK_FUNCTION.equals(columnName)){
					this.popStack(operatorStack, functionNames);
				} else if(TOK_FUNCTIONDI.equals(columnName)){
					// DISTINCT is added before the function it modifies, so
					// getFunctionAndColumnName places it inside that function's parenthesis.
					functionNames.add(STRATEGY_DISTINCT);
					this.popStack(operatorStack, functionNames);
				} 
				/** put into stack */
				else {
					operatorStack.push(columnName);
				}
			}
		}
		
		/** there is no any function in column-statement */
		else {
			/** example: (a + b + -1), (a.f1 + b.f2) */
			this.containMathColumn = true;
			// Tokens are joined with commas: [a, +, b] gives "a,+,b".
			this.setColumnName(Joiner.on(",").join(columnNames)); // concat columns 
			functionNames.add(STRATEGY_NONE_STRING);
		}

		/** this class use set or get list object function to output object */
		this.setFunctionNames(functionNames);
		logger.info("process function stack finish");
	}
	
	/**
	 * @method pop operatorStack and set local operator to functionNames
	 * @param operatorStack
	 * @param functionNames
	 * */
	private void popStack(Stack<String> operatorStack, List<String> functionNames){
		/** pop 2 operator */
		String operator1 = operatorStack.pop();
		// The stack needs at least two entries, or pop throws EmptyStackException. operator1 is
		// the top entry.
		String operator2 = operatorStack.pop();
		this.setStackColumn(operator1, functionNames);
		this.setStackColumn(operator2, functionNames);
		/** if pop all of columns and functions, and then put "" for empty element */
		operatorStack.push("");  
	}
	
	/**
	 * @method set local column names and functions names
	 * @param operator
	 * @param functionNames
	 * */
	private void setStackColumn(String operator, List<String> functionNames){
		if(!operator.equals("")){
			/** if is function of sum, count, avg, max and min, then add into functions list */
			if(AggregationUtil.isFunction(operator)){
				functionNames.add(AggregationUtil.getUpperCaseFunctionName(operator));
			} 
			/** other then set as column name */
			else {
				// Each non-function operand overwrites columnName, so the last one handled wins.
				this.setColumnName(this.removeTableName(operator));
			}
		}
	}
	
	private boolean isNumber(String dataType){
		return Double.class.getName().equals(dataType)  	||
			   Float.class.getName().equals(dataType)   	||
			   Integer.class.getName().equals(dataType) 	||
			   Long.class.getName().equals(dataType)    	||
			   Short.class.getName().equals(dataType);
	}
	
	private String removeTableName(String tableColumnName){
		// Cuts at the first dot: "t.a" gives "a" and "db.t.a" gives "t.a". A numeric literal such
		// as "1.5" is kept.
		if (tableColumnName.indexOf(".") >= 0 && !tableColumnName.matches(REGEXNUMBER)) {
			/** remove table name and it's dot */
			return tableColumnName.substring(tableColumnName.indexOf(".") + 1, tableColumnName.length());
		} 
		return tableColumnName;
	}
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public List<String> getFunctionNames() {
		return functionNames;
	}

	public void setFunctionNames(List<String> functionNames) {
		this.functionNames = functionNames;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public boolean isContainMathColumn() {
		return containMathColumn;
	}

	public boolean isCombinationColumn() {
		return combinationColumn;
	}

	public Stack getCombinStack() {
		return combinStack;
	}

	/**
	 * @function build the column name wrapped by its functions, ex: SUM(DISTINCT column)
	 * 			 if there are no functions or the first is a NONE strategy then only the column name is returned
	 * @return
	 */
	public String getFunctionAndColumnName() {
		// processorColumns must run first, since functionNames is null until then.
		if(functionNames.size() > 0 && (functionNames.get(0).equals(STRATEGY_NONE_STRING) || functionNames.get(0).equals(STRATEGY_NONE_NUMBER))){
			return this.columnName; // NONE column
		} else if (functionNames.size() == 0){
			return this.columnName;  // setting no functions
		} else {
			/** setting functions and column, eq. SUM(column) or SUM(DISTINCT column) */
			String functionColumnName = "";
			String rightParenthesis = "";
			// Walks functionNames backward, so the last entry is outermost: [DISTINCT, MAX] gives
			// "MAX(DISTINCT a)".
			for(int i=functionNames.size()-1;i>=0;i--){
				String functionName = functionNames.get(i);
				/** [DISTINCT, MAX] -> MAX(DISTINCT column) */
				if(!functionName.toUpperCase().equals(CellSelector.STRATEGY_DISTINCT)){
					functionColumnName += functionName + "(";
					rightParenthesis += ")";
				} else {
					functionColumnName += functionName + " ";
				}
			}
			functionColumnName = functionColumnName + columnName + rightParenthesis;
			return functionColumnName;
		}
	}
}
