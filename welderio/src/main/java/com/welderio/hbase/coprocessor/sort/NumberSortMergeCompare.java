package com.welderio.hbase.coprocessor.sort;

import java.math.BigDecimal;

class NumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp < min
    public boolean compareTo(String minKey,String tempKey) {
        // Smaller number (decimals too) wins; equal keys return false, so the earlier candidate stays.
        // An empty cell ("null") is smallest, as ComparatorOrderBy sorts it in each split file.
        return  !minKey.equals("null") && (tempKey.equals("null") || new BigDecimal(minKey).compareTo(new BigDecimal(tempKey)) > 0);
    }
}
