package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation layer of Coprocessor.
 * The composite what want to execute.
 *
 */
public class TableComposite extends AbstractComposite {
	private static final Logger logger = LoggerFactory.getLogger(TableComposite.class);

	public TableComposite(
			RegionCoprocessorEnvironment environment, 
			CriteriaBean criteriaBean, 
			ResultBean resultBean,
			ColumnFunctionUsageBean[] funBeans, 
			Scan scan) {
		super(environment, criteriaBean, resultBean, funBeans, scan);
	}

	/**
	 * Execute the command. 
	 * Appenders must implement this method with their own behaviour.
	 */
	@Override
	public void operation() {
		// Only logs at info level; this composite does nothing with the scan, criteria or result
		// beans it is given.
		logger.info("Operation of Table Composite not yet implemented.");		
	}

	
}
