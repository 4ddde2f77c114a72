/*
 * Finishes a merged query result in memory. It first calls mergeCell(null) on every
 * CombinationCell in the result map, then runs the distinct, having, order-by and limit steps that
 * the criteria call for. Those steps always run in that fixed order, and each one takes the
 * previous step's ResultBean and returns the next. So having receives distinct's output, and limit
 * receives order-by's output.
 */
package com.welderio.hbase.coprocessor.merge.memory;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.result.DistinctResultBeanImpl;
import com.welderio.hbase.coprocessor.result.HavingResultBeanImpl;
import com.welderio.hbase.coprocessor.result.LimitResultBeanImpl;
import com.welderio.hbase.coprocessor.result.OrderByResultBeanImpl;
import com.welderio.hbase.coprocessor.result.ResultBeanCalculation;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalResultMemoryCalculate {

    private static final Logger logger = LoggerFactory.getLogger(FinalResultMemoryCalculate.class);
    private CriteriaBean criteriaBean;
    /**
     * executeFinalResult replaces this with each step's output, so a second call would start from
     * the already-processed bean.
     */
    private ResultBean resultBean;


    public FinalResultMemoryCalculate(CriteriaBean criteriaBean, ResultBean resultBean) {
        this.criteriaBean = criteriaBean;
        this.resultBean = resultBean;
    }

    public ResultBean executeFinalResult() {

        Set<Entry<String, List<HareCell>>> sets = this.resultBean.getResultMap().entrySet();
        for (Entry<String, List<HareCell>> entry : sets) {
            for (HareCell hareCell : entry.getValue()) {
                if (hareCell instanceof CombinationCell) {
                    // Only CombinationCell instances get mergeCell(null); cells of other types are
                    // left untouched.
                    hareCell.mergeCell(null);
                }
            }
        }


        List<ResultBeanCalculation> syntaxResultBeans = new ArrayList<ResultBeanCalculation>();

        if (isDistinct(this.criteriaBean)) {
            syntaxResultBeans.add(new DistinctResultBeanImpl(criteriaBean));
        }

        // An empty having list skips this step entirely.
        if (this.criteriaBean.getHavingColumns().size() > 0) {
            logger.debug("merge having");
            syntaxResultBeans.add(new HavingResultBeanImpl(criteriaBean));
        }

        if (this.criteriaBean.getOrderByColumns().size() > 0) {
            logger.debug("merge orderBy");
            syntaxResultBeans.add(new OrderByResultBeanImpl(criteriaBean));
        }

        // Null means no limit; any non-null value, including zero, adds the limit step.
        if (this.criteriaBean.getLimitNumber() != null) {
            logger.debug("merge limit");
            syntaxResultBeans.add(new LimitResultBeanImpl(criteriaBean));
        }

        // If no step was added, the bean is returned after the cell pass alone.
        for (ResultBeanCalculation syntaxResultBean : syntaxResultBeans) {
            this.resultBean = syntaxResultBean.getSyntaxResultBean(this.resultBean);
        }

        return this.resultBean;
    }

    /**
     * True when any token in any result column's name list equals TOK_FUNCTIONDI, or when the
     * criteria's own distinct flag is set. The column scan runs first and returns at the first
     * match.
     */
    private boolean isDistinct(CriteriaBean criteriaBean) {
        List<ColumnBean> resultColumnBeans = criteriaBean.getResultColumns();
        for (ColumnBean resultColumnBean : resultColumnBeans) {
            for (String columnOperator : resultColumnBean.getColumnName()) {
                if (columnOperator.equals(ResolveSymbolConstant.TOK_FUNCTIONDI)) {
                    return true;
                }
            }
        }

        if (criteriaBean.getIsDistinct()) {
            return true;
        }

        return false;
    }
}
