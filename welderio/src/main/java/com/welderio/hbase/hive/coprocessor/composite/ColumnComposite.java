/*
 * Turns each result column of the query into a ColumnFunctionUsageBean: the column's names are run
 * through ColumnFunctionsPostOrderStack against the metadata types, and the parsed column name,
 * function names, math and combination flags and combination stack are stored in funBeans at the
 * column's own index.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.ColumnFunctionsPostOrderStack;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.List;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnComposite extends AbstractComposite {

  private static final Logger logger = LoggerFactory.getLogger(ColumnComposite.class);

  public ColumnComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean,
      ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan) {
    super(environment, criteriaBean, resultBean, funBeans, scan);
  }

  @Override
  public void operation() {
    logger.info("ColumnComposite operation() started.");
    // Only the first table in the criteria is used; any later tables are ignored.
    String tableName = criteriaBean.getTableName().get(0).getTableName();// Only for single table
    List<ColumnBean> columnBeans = criteriaBean.getResultColumns();// 查询的结果，可能是混杂的 column+func，纯的column,多个column的func,column单个和多个的func
    if (columnBeans.size() > 0) {
      logger.debug("ColumnBean Value:" + columnBeans.get(0).getColumnName());
    }
    // funBeans must be non-null and hold at least one slot per result column, else this loop
    // throws; slot i always describes result column i, which is the index other steps use to find
    // a column's cell.
    for (int columnIndex = 0; columnIndex < columnBeans.size(); columnIndex++) {
      List<String> columnNames = columnBeans.get(columnIndex).getColumnName();
      // A fresh stack per column, so functions parsed from one column never carry into the next.
      ColumnFunctionsPostOrderStack postProcessorColumns = new ColumnFunctionsPostOrderStack();
      postProcessorColumns.processorColumns(tableName, columnNames,
          criteriaBean.getMetaDataType());
      funBeans[columnIndex] =
          new ColumnFunctionUsageBean(postProcessorColumns.getColumnName(), columnIndex,
              postProcessorColumns.getFunctionNames(), postProcessorColumns.isContainMathColumn(),
              postProcessorColumns.getColumnNames(),
              postProcessorColumns.isCombinationColumn(),postProcessorColumns.getCombinStack());
    }
    logger.info("operation() finished.");
  }

}
