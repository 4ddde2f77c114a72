/*
 * Reworks each result row of a DISTINCT query so that cells holding the collected distinct values
 * become the aggregate their column asks for alongside DISTINCT. For each row it walks the cells
 * in step with the criteria's result columns. It rebuilds DistinctCell and CombinationCell
 * entries, copies the other cells as they are, and writes the new list back into the same map
 * entry. The criteria bean must be set, through the constructor or the setter, before
 * getSyntaxResultBean runs, since it supplies the table name, the result columns and the metadata
 * types.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.ColumnFunctionsPostOrderStack;
import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.CellSelector;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistinctResultBeanImpl implements ResultBeanCalculation {
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	private CriteriaBean criteriaBean;

   

	public DistinctResultBeanImpl() {
    }

    public DistinctResultBeanImpl(CriteriaBean criteriaBean) {
        this.criteriaBean = criteriaBean;
    }
	
	@Override
	public ResultBean getSyntaxResultBean(ResultBean resultBean) {
		
		logger.info("Distinct Result Bean impl getSyntaxResultBean started");
		logger.debug("CriteriaBean instance:" + criteriaBean);

		Map<String, List<HareCell>> tempResultMap = resultBean.getResultMap();
		Map.Entry<String, List<HareCell>> tempSet = null;
        HareCell hareCell = null;
		int fieldCount =0;
        // Only the first table of the criteria is used to resolve column functions.
        String tableName = criteriaBean.getTableName().get(0).getTableName();
		
		for (Iterator<Map.Entry<String, List<HareCell>>> itr = tempResultMap.entrySet().iterator(); itr.hasNext();) {
			fieldCount =0;
			tempSet = itr.next();
            // A fresh list of the same size is built per row, and fieldCount restarts at zero for
            // each row.
            List<HareCell> hareCells = new ArrayList< >(tempSet.getValue() .size());
			for(Iterator<HareCell> itrHareCell = tempSet.getValue().iterator();itrHareCell.hasNext();){
				hareCell = itrHareCell.next();
				if(hareCell instanceof DistinctCell){
					ColumnFunctionsPostOrderStack columnFunctions = new ColumnFunctionsPostOrderStack();
                    // The column's function chain is parsed and DISTINCT is removed from it, so
                    // the first remaining function decides which kind of cell replaces the
                    // distinct cell.
                    columnFunctions.processorColumns(tableName, criteriaBean.getResultColumns().get(fieldCount).getColumnName(),criteriaBean.getMetaDataType());
                    columnFunctions.getFunctionNames().remove(CellSelector.STRATEGY_DISTINCT);
					// When DISTINCT is the only function, the cell stays as it is, so the rebuilt
					// row keeps one cell per result column.
					if(columnFunctions.getFunctionNames().size()>0) {
						HareCell calDistinctValue = CellSelector
                            .getInstance(columnFunctions.getFunctionNames().get(0));
					    // Every collected distinct value is fed into the new aggregate cell, so
					    // the aggregate sees each value only once.
					    for(int i=0;i<hareCell.extractValues().size();i++){
						   calDistinctValue.addValue(hareCell.extractValues().get(i));
					    }
					    calDistinctValue.extractValue();
					
					    hareCells.add(calDistinctValue);
					} else {
					    hareCells.add(hareCell);
					}
					
				} else if(hareCell instanceof CombinationCell){
					CombinationCell cell = (CombinationCell) hareCell;
					Iterator it = cell.getTemp().iterator();
					while(it.hasNext()){
						Object elm = it.next();
						if(elm instanceof CombinationBean){
							CombinationBean bean = (CombinationBean) elm;
							// Each CombinationBean part is rewrapped the same way, but only when
							// it carried DISTINCT and another function is left. DISTINCT is
							// removed from the bean's function list in either case.
							boolean containDI =  (bean.getFunction().contains(CellSelector.STRATEGY_DISTINCT));
							bean.getFunction().remove(CellSelector.STRATEGY_DISTINCT);
							if(containDI && ( ! bean.getFunction().isEmpty())){
								HareCell wrapperCell =  CellSelector.getInstance(bean.getFunction().get(0));
								// Only the first cell of the part is rewrapped, and the new cell
								// takes its place at index 0.
								for(int i=0;i<bean.getCells().get(0).extractValues().size();i++){
									wrapperCell.addValue(bean.getCells().get(0).extractValues().get(i));
								}
								bean.getCells().set(0, wrapperCell);
							}
						}
					}
					// mergeCell runs once all parts are rewrapped and before the cell is put back
					// into the row.
					cell.mergeCell(null);
					hareCells.add(cell);
				} else {
                	hareCells.add(hareCell);
                }
                // fieldCount is the cell's position in the row and serves as the index into the
                // result columns, so each row's cells must follow result-column order.
                fieldCount++;
			}
			// setValue changes the entry inside the result map itself, so the map that is set back
			// afterwards is the same object.
			tempSet.setValue(hareCells);			
		}
		resultBean.setResultMap(tempResultMap);
		logger.info("Distinct Result Bean impl getSyntaxResultBean finish");
		return resultBean;

	}

	public CriteriaBean getCriteriaBean() {
		return criteriaBean;
	}

	public void setCriteriaBean(CriteriaBean criteriaBean) {
		this.criteriaBean = criteriaBean;
	}
   
}
