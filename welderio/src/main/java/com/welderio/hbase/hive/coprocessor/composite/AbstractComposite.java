/*
 * Base of a composite of query steps run inside an HBase region: each step holds the region
 * environment, query criteria, result bean, function usage beans and scan, and does its work in
 * operation(), while only a container subclass accepts children through add.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;

public abstract class  AbstractComposite {

  protected ResultBean resultBean;
  protected CriteriaBean criteriaBean;
  protected ColumnFunctionUsageBean[] funBeans;
  protected RegionCoprocessorEnvironment environment;
  protected Scan scan;

  public AbstractComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean,
      ResultBean resultBean, Scan scan) {
    // The cast picks the five-argument constructor; steps built this way start with funBeans null.
    this(environment, criteriaBean, resultBean, (ColumnFunctionUsageBean[]) null, scan);
  }

  public AbstractComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean,
      ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan) {
    this.criteriaBean = criteriaBean;
    this.resultBean = resultBean;
    this.environment = environment;
    this.funBeans = funBeans;
    this.scan = scan;
  }

  public void add(AbstractComposite composite) {
    // Leaf steps reject children; a container overrides this to collect them.
    throw new RuntimeException("leaf not add");
  }

  public ResultBean getResultBean() {
    return resultBean;
  }

  public void setResultBean(ResultBean resultBean) {
    this.resultBean = resultBean;
  }

  public abstract void operation();

}
