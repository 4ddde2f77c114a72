package com.welderio.hbase.coprocessor.merge.strategy;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Merges exactly two result beans into one key-sorted TreeMap. Only indexes 0 and 1 of the
 * arguments are read, so extra beans are ignored. Fewer than two beans throws
 * ArrayIndexOutOfBoundsException, which is wrapped in a RuntimeException.
 */
public class MergeTwoResultStrategy extends AbstractMergeStrategy {

    @Override
    public ResultBean mergeResultBean(ResultBean... multiResultBean) {
        try {
            ResultBean leftResultBean = multiResultBean[0];
            ResultBean rightResultBean = multiResultBean[1];

            List<ResultBean> resultBeans = new ArrayList<ResultBean>();
            resultBeans.add(leftResultBean);
            resultBeans.add(rightResultBean);
            // Left's keys go in first. For a shared key "k", right's cell 0 merges with left's
            // cell 0, right's cell 1 with left's cell 1, and right's list is then stored.
            Map<String, List<HareCell>> tempResultMap = new TreeMap<String, List<HareCell>>();

            for (ResultBean resultBean : resultBeans) {
                Map<String, List<HareCell>> resultMaps = resultBean.getResultMap();
                Set<Entry<String, List<HareCell>>> sets = resultMaps.entrySet();
                for (Entry<String, List<HareCell>> set : sets) {
                    String resultBeanKey = set.getKey();
                    List<HareCell> resultBeanValue = set.getValue();
                    List<HareCell> temphareCells = tempResultMap.get(resultBeanKey);

                    if (temphareCells != null) {
                        int i = 0;
                        for (HareCell hareCell : resultBeanValue) {
                            // Cells are paired by index, so the right list must be no longer than
                            // the left one for the same key.
                            hareCell.mergeCell(temphareCells.get(i));
                            i++;
                        }
                    }
                    tempResultMap.put(resultBeanKey, resultBeanValue);
                }

            }

            ResultBean tempResultBean = new ResultBean();
            tempResultBean.setResultMap(tempResultMap);
            return tempResultBean;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
