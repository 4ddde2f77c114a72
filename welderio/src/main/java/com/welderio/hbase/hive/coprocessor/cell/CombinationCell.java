/*
 * Evaluates, row by row, a combination of aggregated column expressions and plain operands or
 * operators, then merges partial cells into one number. The constructor copies the bean's
 * combination stack and decides whether each row can be reduced to a single value at once.
 * addValues decodes a row's HBase cells into Hive column values, feeds each CombinationBean's
 * expression result to its aggregate cells, and rebuilds temp from the stack. mergeCell combines
 * another cell's temp index by index, and a final call with null evaluates temp into totalvalue,
 * which extractValue returns. A NumberFormatException marks temp with "null", and that marker ends
 * in a "null" result.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import com.google.common.base.Joiner;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.hive.coprocessor.arithmetic.ArithmeticDriver;
import com.welderio.hbase.hive.coprocessor.arithmetic.Operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombinationCell extends HareCell {

	/**
	 * Final merged result; null means some row failed to evaluate.
	 */
	private BigDecimal totalvalue = new BigDecimal(0);
	private static final Logger logger = LoggerFactory.getLogger(CombinationCell.class);

	/**
	 * Copy of the bean's stack in its own order, holding CombinationBean elements and operand or
	 * operator strings.
	 */
	private Stack combinationStack;
	/**
	 * Evaluated layout of the latest row; after precalculation it is one value, and after a
	 * failure it is the single string "null".
	 */
	private List temp = new ArrayList();
	/**
	 * Leaves columnMetaDataType and combinationStack unset, so only setTemp and setFinish give it
	 * state; addValues needs the other constructor.
	 */
	public CombinationCell() {}

	public List getTemp() {
		return temp;
	}

	public void setTemp(List temp) {
		this.temp = temp;
	}

	public boolean getFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	private boolean finish = false;
	/**
	 * Stays true only when every string element is an operator and every CombinationBean reports
	 * isAllSum.
	 */
	private boolean preCalculate = true;
	private boolean anyOperandOrOperator = false;
	private Map<String, Map<String, String>> columnMetaDataType;

	public CombinationCell(ColumnFunctionUsageBean funsBean, Map<String, Map<String, String>> columnMetaDataType) {
		boolean isAllSum =  true;
		this.columnMetaDataType = columnMetaDataType;
		combinationStack = new Stack();

		Iterator it = funsBean.getCombinationStack().iterator();
		while (it.hasNext()) {
			Object elm = it.next();
			if (elm instanceof CombinationBean) {
				CombinationBean combinBean = (CombinationBean) elm;

				combinationStack.push(new CombinationBean(combinBean.getFunction(), combinBean.getColumns()));
				isAllSum = isAllSum && combinBean.isAllSum();
			} else {	// String of operand or operation

				if (!Operation.isOperator((String) elm)) preCalculate = false;

				anyOperandOrOperator = true;
				combinationStack.push(elm);
			}
		}
		preCalculate = preCalculate && isAllSum;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void addValues(List<Cell> keyValue) {

		// A row already failed, so later rows are skipped and the marker stays.
		if (temp.contains("null")) return;

		Integer idx = 0;
		Map resultMap = new HashMap();



		String column = null;
		String dataType = null;
		HareDataType hareDataTypeConvert = new HareDataType();
		Map<String, String> columnValueMap = new HashMap<>();
		List<String> hiveColumnNameList = new ArrayList<String>(columnMetaDataType.keySet());
		Map<String, String> hbaseInfo = null;
		Map<String, byte[]> hbaseValue = new HashMap<>();

		// get required HBase column from column meta data
		for (String hiveColumnName : hiveColumnNameList) {
			hbaseInfo = columnMetaDataType.get(hiveColumnName);
			column = new ArrayList<String>(hbaseInfo.keySet()).get(0);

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

		try {

			Iterator it = combinationStack.iterator();
			while (it.hasNext()) {
				Object elm = it.next();
				if (elm instanceof CombinationBean) { //if is combina fun
					CombinationBean combinBean = (CombinationBean) elm;
					// One driver per bean per row; calculate is called once per function and
					// returns the same value each time.
					ArithmeticDriver arithmeticDriver = new ArithmeticDriver(combinBean.getColumns(), columnValueMap, columnMetaDataType);

					for (int i = 0; i < combinBean.getFunction().size(); i++) {
						String function = combinBean.getFunction().get(i);
						HareCell cell = null;
						// Cells are made on the first row and reused afterwards, so index i of
						// getCells pairs with index i of getFunction across rows.
						if (combinBean.getCells().size() > i) {
							cell = combinBean.getCells().get(i);
						} else {
							cell = CellSelector.getInstance(function);
							combinBean.getCells().add(cell);
						}

						cell.addValue(arithmeticDriver.calculate());
						// A DISTINCT function ends the loop, so functions listed after it get no
						// cell and no value.
						if(cell instanceof DistinctCell) break;
					}
					resultMap.put(idx, combinBean);
				} else {
					String cell = (String) elm;
					// A string naming a Hive column becomes this row's value; literals and
					// operator symbols stay as they are.
					resultMap.put(idx, (columnValueMap.containsKey(cell)) ? columnValueMap.get(cell) : cell);
				}
				idx++;
			}

			// temp holds the same bean objects as combinationStack, so their cells carry totals
			// over all rows.
			temp = new ArrayList(resultMap.values());


			// The layout's string forms are joined with commas and evaluated as one postfix
			// expression, leaving that single result in temp.
			if (anyOperandOrOperator && preCalculate) {
				finish = true;
				ArithmeticDriver arithmeticDriver = new ArithmeticDriver(Joiner.on(",").join(temp), columnValueMap, columnMetaDataType);
				temp.clear();
				temp.add(arithmeticDriver.calculate());
			}
		} catch (NumberFormatException e) {
			temp.clear();
			temp.add("null");
		}
	}

	@Override
	public String extractValue() {

		// Before any merge totalvalue is 0, so "0" is returned.
		if (null == totalvalue) {
			return "null";
		} else {
			return totalvalue.toString();

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mergeCell(HareCell cell) {

		// A failed row in either cell makes the final result null, whatever the other cell holds.
		if (cell != null && ((CombinationCell) cell).getTemp().contains("null")) {
			temp.clear();
			temp.add("null");
		}
		if (temp.contains("null")) {
			totalvalue = null;
			return;
		}

		// Elements are paired by index, so both cells must come from the same combination layout.
		if (cell != null) {
			int oidx = 0;

			CombinationCell combinCell = (CombinationCell) cell; //inside cell
			Iterator oit = temp.iterator();
			while (oit.hasNext()) {
				Object elm = oit.next();
				if (elm instanceof CombinationBean) {
					CombinationBean ocombinBean = (CombinationBean) elm; // other cell
					CombinationBean icombinBean = (CombinationBean) combinCell.getTemp().get(oidx); //inside cell
					List<HareCell> ocellList = ocombinBean.getCells();
					List<HareCell> icellList = icombinBean.getCells();
					for (int i = 0; i < ocellList.size(); i++) {
						// Cells of different types throw RuntimeException in their own mergeCell.
						ocellList.get(i).mergeCell(icellList.get(i));
					}
				}  else if (finish) {
					List<String> operands = new ArrayList<String>();
					operands.add((String) elm);
					operands.add((String) combinCell.getTemp().get(oidx));
					operands.add("+");
					// Adds this value and the other cell's with a postfix "+", adds that to
					// totalvalue and keeps the total as temp's only element: values 5 and 7 with
					// totalvalue 0 give 12.
					totalvalue = totalvalue.add( new BigDecimal(new ArithmeticDriver(Joiner.on(",").join(operands)).calculate()));
					temp.clear();
					temp.add(totalvalue.toString());
				}
				oidx++;
			}

		} else { //for last merge then no more mergeCell called.
			// After precalculation temp holds one number, which calculate returns as is.
			ArithmeticDriver arithmeticDriver = new ArithmeticDriver(Joiner.on(",").join(temp));
			totalvalue = new BigDecimal(arithmeticDriver.calculate());
		}
	}

	@Override
	public void addValue(String value) {
	}

	@Override
	public String getSeparated() {
		int digitThree = 51;
		String threeChar = new Character((char) digitThree).toString();
		int controlT = 20;
		String tChar = new Character((char) controlT).toString();

		return threeChar + tChar;
	}

	@Override
	public String toString() {
		return getTemp() + getSeparated() + getFinish();
	}

}
