/*
 * Cuts a ResultBean's row map down to the CriteriaBean's limit number and records whether any rows
 * were dropped. getSyntaxResultBean copies entries, in the map's own iteration order, into a new
 * LinkedHashMap and counts them in rowCount. That count is never reset, so repeated calls on one
 * instance share one limit. isLimitBreakFlag then tells whether a call reached the limit with rows
 * still left over.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitResultBeanImpl implements ResultBeanCalculation {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private CriteriaBean criteriaBean;

    /**
     * The limitBreakFlag describe stop distribution if it change to true.
     */
    private boolean limitBreakFlag = false;
    /**
     * Rows kept so far across all calls. With a limit of 3, a first call with 2 rows keeps both,
     * and a second call with 5 rows keeps only 1 and sets the flag.
     */
    private int rowCount = 0;

    public LimitResultBeanImpl(CriteriaBean criteriaBean) {
        this.criteriaBean = criteriaBean;
    }

    @Override
    public ResultBean getSyntaxResultBean(ResultBean resultBean) {
        logger.info("LimitResultBeanImpl started.");
        logger.debug("limit length:" + criteriaBean.getLimitNumber());
        logger.debug("ResultBean length:" + resultBean.getResultMap().size());

        Map<String, List<HareCell>> resultMaps = resultBean.getResultMap();
        Set<Map.Entry<String, List<HareCell>>> resultSets = resultMaps.entrySet();

        Map<String, List<HareCell>> tempResultMaps = new LinkedHashMap<String, List<HareCell>>();

        int limitSize = criteriaBean.getLimitNumber();

        for (Map.Entry<String, List<HareCell>> resultSet : resultSets) {
            // The check comes before the put, so the flag turns true only when an entry remains
            // past the limit. Exactly limitSize rows are all kept and leave it false, and a limit
            // of zero or less empties the map.
            if (rowCount >= limitSize) {
                limitBreakFlag = true;
                break;
            }
            tempResultMaps.put(resultSet.getKey(), resultSet.getValue());
            rowCount++;
        }//end for

        // The bean is changed in place and returned, so callers holding it see the shortened map.
        resultBean.setResultMap(tempResultMaps);
        logger.info("LimitResultBean finish.");
        return resultBean;
    }

    /**
     * @return the limitBreakFlag
     */
    public boolean isLimitBreakFlag() {
        return limitBreakFlag;
    }

    /**
     * @param limitBreakFlag the limitBreakFlag to set
     */
    public void setLimitBreakFlag(boolean limitBreakFlag) {
        // Resets only the flag; rowCount keeps its value, so a later call still starts from the
        // rows already counted.
        this.limitBreakFlag = limitBreakFlag;
    }

}
