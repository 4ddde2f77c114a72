package com.welderio.hbase.coprocessor.merge.memory;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractMergePartResultBean;
import com.welderio.hbase.coprocessor.merge.strategy.AbstractMergeStrategy;
import com.welderio.hbase.coprocessor.merge.strategy.MergeMultiListResultStrategy;
import com.welderio.hbase.coprocessor.merge.strategy.MergeMultiResultStrategy;
import com.welderio.hbase.coprocessor.merge.strategy.MergeTwoResultStrategy;

import java.util.List;

/**
 * Each call creates a new strategy and delegates to it, so no state is kept between merges.
 */
public class MergeMemoryPartResultBean extends AbstractMergePartResultBean {

    /*
     * merge two result,and merge two resultBean instance if it's same resultMap's key.
     */
    @Override
    public ResultBean mergeResultBean(ResultBean leftResultBean, ResultBean rightResultBean) {
        AbstractMergeStrategy mergeTwoResultBean = new MergeTwoResultStrategy();
        return mergeTwoResultBean.mergeResultBean(leftResultBean,rightResultBean);
    }

    /*
     * merge multi result beans,and merge multi resultBean instances if it's same resultMap's key.
     */
    @Override
    public ResultBean mergeResultBean(ResultBean... multiResultBean) {
        // Unlike the list overload, this path never calls mergeCell(null) on CombinationCells.
        AbstractMergeStrategy mergeMultiResultBean = new MergeMultiResultStrategy();
        return mergeMultiResultBean.mergeResultBean(multiResultBean);
    }

    /*
     * merge the list of result beans,and merge multi resultBean instances if it's same resultMap's key.
     */
    @Override
    public ResultBean mergeResultBean(List<ResultBean> resultBeans) {
        // Only this path also calls mergeCell(null) on every CombinationCell once all pairwise
        // merges are done.
        AbstractMergeStrategy mergeMultiListResultBean = new MergeMultiListResultStrategy();
        return mergeMultiListResultBean.mergeResultBean(resultBeans);
    }
}
