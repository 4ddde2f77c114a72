/*
 * Base for result-bean merge strategies; its list form returns null unless a subclass overrides
 * it.
 */
package com.welderio.hbase.coprocessor.merge.strategy;

import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.List;

public abstract  class AbstractMergeStrategy {

    public abstract ResultBean mergeResultBean(ResultBean... multiResultBean);

    public ResultBean mergeResultBean(List<ResultBean> resultBeans){
        return null;
    }
}
