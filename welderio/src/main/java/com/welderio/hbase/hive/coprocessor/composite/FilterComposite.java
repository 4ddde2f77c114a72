/*
 * Decides per row whether it passes the query's where conditions: isFilterValue hands the row's
 * cells, the required columns, the condition tree and the first table's column metadata to
 * FilterCoprocessor, while operation() only logs.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.datafilter.FilterCoprocessor;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterComposite extends AbstractComposite {

	private static final Logger logger = LoggerFactory.getLogger(FilterComposite.class);

	private List<String> filters;
	public FilterComposite(RegionCoprocessorEnvironment environment,
			CriteriaBean criteriaBean, ResultBean resultBean , Scan scan) {
		super(environment,criteriaBean, resultBean,scan);
		
	}

	public boolean isFilterValue(List<Cell> kvs,OperatorTokenBean tokensBean) {
		try{
			// No where conditions lets every row through, even one with no cells; with conditions,
			// a row with no cells is rejected.
			if(criteriaBean.getWhereConditionFilter().size() == 0){
				return true;
			}else{
			if(kvs.size()>0){
				FilterCoprocessor filterCoprocessor = new FilterCoprocessor();
				List<String> requiredColumns = criteriaBean.getWhereCoditionRequiredColumns();
				List<List<String>> tree = criteriaBean.getWhereConditionFilter();
			 	// Metadata is looked up by the first table only.
			 	String tableName = criteriaBean.getTableName().get(0).getTableName();
				Map<String, Map<String, String>> mapMeta = criteriaBean.getMetaDataType().get(tableName);
				return filterCoprocessor.getResult(kvs, requiredColumns, tree, mapMeta,tokensBean);
			}
			return false;
			}
		}catch(Exception e){
			// Failures from reading the criteria or evaluating the filter surface unchecked to the
			// caller.
			throw new RuntimeException(e);
		}
	}
	@Override
	public void operation() {
		logger.info("Operation of Filter Composite.");
	}

	public List<String> getFilters() {
		return filters;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters;
	}
	
}
