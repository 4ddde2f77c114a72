/*
 * Builds and fills per-row aggregation cells held in a result map keyed by row key: the
 * createCellTypes methods derive one cell type per function usage bean, createOrGetCellList turns
 * those types into a row's cell list the first time its key appears, and doArithmeticColumn feeds
 * computed or combined values into the cell at a column's index.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.hive.coprocessor.arithmetic.ArithmeticDriver;
import com.welderio.hbase.hive.coprocessor.cell.CellSelector;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;

public class DataCompositeHelper {
	protected ColumnFunctionUsageBean[] funBeans;
	
	 public DataCompositeHelper(ColumnFunctionUsageBean[] funBeans) {
			this.funBeans = funBeans;
	 }
	 
	 public  List<HareCell> createOrGetCellList(String rowkey,
				Map<String, List<HareCell>> resultMap,List<String> cellTypes ) {
			List<HareCell> data = null;

			// A row key seen before reuses its list, so values from later rows with the same key
			// accumulate into the same cells.
			if (resultMap.containsKey(rowkey)) {
				data = resultMap.get(rowkey);
			} else {
				data = new ArrayList<HareCell>(funBeans.length);
				for (String type : cellTypes){
				     data.add(CellSelector.getInstance(type));
				}
				resultMap.put(rowkey, data);
			}
			return data;
		}
	 
	 /**
	  * Each bean's type is its last function name unless any name equals STRATEGY_DISTINCT, which
	  * then wins: names [a, b] give b, while [a, STRATEGY_DISTINCT, b] give STRATEGY_DISTINCT; a
	  * bean with no names gives an empty string.
	  */
	 public  void createCellTypes(List<String> cellTypes ) {
			for(int i=0;i<funBeans.length;i++) {
				String cellInstance = "";
					for(int j =0 ;j<funBeans[i].getFunctionName().size();j++){
						if (funBeans[i].getFunctionName().get(j).equals(CellSelector.STRATEGY_DISTINCT)){
							cellInstance = CellSelector.STRATEGY_DISTINCT;
							break;
						}else{
							cellInstance = funBeans[i].getFunctionName().get(j);
						}
					}
				cellTypes.add(cellInstance);
			}
		}
	 
	 public  void createCellTypesWithoutDistinctValid(List<String> cellTypes ) {
			for(int i=0;i<funBeans.length;i++) {
				String cellInstance = "";
					for(int j =0 ;j<funBeans[i].getFunctionName().size();j++){
						cellInstance = funBeans[i].getFunctionName().get(j);
					}
				cellTypes.add(cellInstance);
			}
		}
	 
	 public boolean isArithmeticColumn(ColumnFunctionUsageBean funBean){
		 return (funBean.isMathColumn()||funBean.isCombinationColumn());
	 }

	public  void doArithmeticColumn(ColumnFunctionUsageBean funBean, List<Cell> curVals,
			Map<String, List<HareCell>> resultMap, List<String> cellTypes,
			Map<String, Map<String, String>> columnMetaDataType,String rowkey,String columnName, int idx) {
		boolean isMathColumn = funBean.isMathColumn();
		if(isMathColumn){ 
			List<HareCell> cellList = createOrGetCellList(rowkey,resultMap,cellTypes);
			String result = null;
			// Any exception from the calculation, number format or otherwise, turns the result
			// into the string "null" instead of stopping the scan.
			try{
				result = new ArithmeticDriver(columnName, curVals,
						columnMetaDataType).calculate();
			}catch(NumberFormatException ne){
				result = "null";
			}catch(Exception ne){
				result = "null";
			}

			cellList.get(idx).addValue(result);
		}else{
			List<HareCell> cellList = createOrGetCellList(rowkey,resultMap,cellTypes);
			// A combination column's cell is built lazily from funBeans[idx] when its slot holds
			// null, then takes all of the row's cells at once.
			if(null == cellList.get(idx)){
				cellList.set(idx, CellSelector.getCombinInstance(funBeans[idx], columnMetaDataType));
			}
			cellList.get(idx).addValues(curVals);
		}
	}
	 
	
}
