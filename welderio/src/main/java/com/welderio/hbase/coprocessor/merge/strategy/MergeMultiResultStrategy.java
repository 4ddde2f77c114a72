/*
 * Merges any number of result beans into one key-sorted TreeMap. It does the same positional cell
 * merge as the list strategy but skips the CombinationCell pass. When a key repeats, each cell of
 * the later bean's list is merged with the same-index cell already stored, and the later list
 * replaces it. Any exception is wrapped in a RuntimeException.
 */
package com.welderio.hbase.coprocessor.merge.strategy;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class MergeMultiResultStrategy extends AbstractMergeStrategy{
    @Override
    public ResultBean mergeResultBean(ResultBean... multiResultBeans) {
        try {
            // The varargs are copied into a list in call order, which sets which list is merged
            // against which.
            List<ResultBean> resultBeans = new ArrayList<ResultBean>();
            for (ResultBean multiResultBean : multiResultBeans) {
                resultBeans.add(multiResultBean);
            }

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
                            // Position i of the later list pairs with position i of the stored
                            // list; extra cells in the later list make get(i) throw.
                            hareCell.mergeCell(temphareCells.get(i));
                            i++;
                        }
                    }
                    // The last bean seen for a key supplies the list that ends up in the result.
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
