/*
 * Merges a list of result beans into one TreeMap, so the output keys come out sorted. When a key
 * appears again, each cell of the newer list is merged with the cell at the same position in the
 * stored list. The newer list then replaces the stored one. Afterwards every CombinationCell in
 * every input bean gets mergeCell(null). Any exception is rethrown wrapped in a RuntimeException.
 */
package com.welderio.hbase.coprocessor.merge.strategy;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class MergeMultiListResultStrategy extends AbstractMergeStrategy {

    @Override
    public ResultBean mergeResultBean(ResultBean... multiResultBean) {
        // The varargs form always returns null, so callers must pass a List.
        return null;
    }

    @Override
    public ResultBean mergeResultBean(List<ResultBean> resultBeans) {
        try {
            Map<String, List<HareCell>> tempResultMap = new TreeMap<String, List<HareCell>>();

            for (ResultBean resultBean : resultBeans) {
                Map<String, List<HareCell>> resultMaps = resultBean.getResultMap();
                Set<Entry<String, List<HareCell>>> sets = resultMaps.entrySet();
                for (Entry<String, List<HareCell>> set : sets) {
                    String resultBeanKey = set.getKey();
                    List<HareCell> resultBeanValue = set.getValue();
                    List<HareCell> temphareCells = tempResultMap.get(resultBeanKey);

                    if (temphareCells != null) {
                        // Cells are matched by position, so a newer list longer than the stored
                        // one makes get(i) throw. That exception is wrapped by the catch below.
                        int i = 0;
                        for (HareCell hareCell : resultBeanValue) {
                            hareCell.mergeCell(temphareCells.get(i));
                            i++;
                        }
                    }
                    // The map keeps the newest bean's list. With three beans sharing key "a", bean
                    // 3's cells merge against bean 2's, and bean 2's cells were merged against
                    // bean 1's.
                    tempResultMap.put(resultBeanKey, resultBeanValue);
                }
            }

            // This second pass walks the input beans, not the map. The map holds the same list
            // objects, so it covers both the stored cells and the replaced ones.
            for (ResultBean resultBean : resultBeans) {
                Set<Entry<String, List<HareCell>>> sets = resultBean.getResultMap().entrySet();
                for (Entry<String, List<HareCell>> entry : sets) {
                    for (HareCell hareCell : entry.getValue()) {
                        if (hareCell instanceof CombinationCell) {
                            hareCell.mergeCell(null);
                        }
                    }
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
