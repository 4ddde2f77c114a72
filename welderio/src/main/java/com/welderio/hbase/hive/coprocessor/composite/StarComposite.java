package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link StarComposite} is to handle the situation where the result column is star. For example
 * select * from user. In my original desigh if the result column is star(*) , the results of all columns in the table will
 * be returned. But in some cases, the user only want to get the group by columns data(the select clause is in the inner of a sub query). So, 
 * when we meet the star symbol, we will do a check to see if the group by clause exist. If exist, we will replace the star with group by columns and restart the
 * star composite operation.
 *
 */
public class StarComposite extends AbstractComposite {

  private static final Logger logger = LoggerFactory.getLogger(StarComposite.class);

  /**
   * Instantiates a new star composite.
   *
   * @param environment the HBase environment
   * @param criteriaBean the criteria bean
   * @param resultBean the result bean
   * @param scan the HBase scan object
   */
  public StarComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean, ResultBean resultBean, Scan scan) {
    super(environment, criteriaBean, resultBean, scan);
  }

  @Override
  public void operation() {
    logger.info("Select Start star Composite");
    List<ColumnBean> resultColumnBeans = criteriaBean.getResultColumns();
    List<ColumnBean> starColumnBeans = new ArrayList<ColumnBean>();
    // The star is replaced only when a group-by clause exists. Otherwise "*" stays and all columns
    // are returned.
    if (criteriaBean.getGroupByColumns().size() != 0) {
      starColumnBeans = criteriaBean.getGroupByColumns();
      for (int i = 0; i < resultColumnBeans.size(); i++) {
        List<String> columnNameElements = resultColumnBeans.get(i).getColumnName();
        // The "*" column is removed and the group-by columns are inserted at its position. For
        // example, [*, c] with group by [a, b] becomes [a, b, c].
        if (columnNameElements.contains("*")) {
          resultColumnBeans.remove(i);
          resultColumnBeans.addAll(i, starColumnBeans);
          i = 0;
        }
      }
    }

    logger.debug("ResultColumnBeans Size:" + resultColumnBeans.size());

    // The new array has one null slot for each result column after the replacement, and any
    // earlier function beans are dropped.
    funBeans = new ColumnFunctionUsageBean[resultColumnBeans.size()];
    logger.info("Select Finish star Composite");
  }

  public ColumnFunctionUsageBean[] getFunBeans() {
    return funBeans;
  }

  public void setFunBeans(ColumnFunctionUsageBean[] funBeans) {
    this.funBeans = funBeans;
  }

}
