/*
 * Reorders a ResultBean's rows by the criteria's order-by columns and sets its heads to the
 * criteria's result columns. getSyntaxResultBean sets the heads first. setOrderbyData then copies
 * the map's entries into a list and sorts it with a ComparatorOrderBy built from the same
 * CriteriaBean. It rebuilds a LinkedHashMap in the sorted order, so that order survives once the
 * map is put back into the bean.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sort Column data according to the orderColumns.
 *
 */
public class OrderByResultBeanImpl implements ResultBeanCalculation {

    private static final Log LOG = LogFactory.getLog(OrderByResultBeanImpl.class.getName());
    private List<ColumnBean> resultHeads;
    CriteriaBean criteria;

    public OrderByResultBeanImpl(CriteriaBean bean) {
        this.criteria = bean;
    }

    public OrderByResultBeanImpl(List<ColumnBean> resultHeads, CriteriaBean bean) {
        this.resultHeads = resultHeads;
        this.criteria = bean;
    }

    /**
     * Set ResultBean's Map to LinkedList object
     *
     * @param resultBean
     * @return
     */
    private LinkedList<Map.Entry<String, List<HareCell>>> setMapToList(ResultBean resultBean) {

        // The entries are copied into a list because a map cannot be sorted in place; the list
        // holds references to the same entry objects.
        LinkedList<Map.Entry<String, List<HareCell>>> listMap = new LinkedList<Map.Entry<String, List<HareCell>>>(resultBean.getResultMap().entrySet());

        return listMap;
    }

    @Override
    public ResultBean getSyntaxResultBean(ResultBean resultBean) {
        resultBean.setResultHeads(criteria.getResultColumns());
        setOrderbyData(resultBean);
        return resultBean;
    }

    private void setOrderbyData(ResultBean resultBean) {
        try {
            // With no order-by columns the map is left exactly as it was; a null column list fails
            // here and is wrapped by the catch below.
            if (criteria.getOrderByColumns().size() > 0) {

                LinkedList<Map.Entry<String, List<HareCell>>> listMap = setMapToList(resultBean);

                ComparatorOrderBy comparator = new ComparatorOrderBy(criteria);

                // Collections.sort is stable, so rows the comparator ranks as equal keep their
                // previous relative order.
                Collections.sort(listMap, comparator);
                Map<String, List<HareCell>> orderBy = new LinkedHashMap<String, List<HareCell>>();

                // A LinkedHashMap keeps insertion order, so inserting in list order fixes the
                // sorted order in the result.
                for (Map.Entry<String, List<HareCell>> en : listMap) {
                    orderBy.put(en.getKey(), en.getValue());
                }

                resultBean.setResultMap(orderBy);
            }

        } catch (Exception e) {
            // Any failure, including one thrown by the comparator, is logged and rethrown
            // unchecked with the same message.
            LOG.error(e.getMessage());
            throw new RuntimeException("setOrderbyData Exception: " + e.getMessage());

        }

    }
}
