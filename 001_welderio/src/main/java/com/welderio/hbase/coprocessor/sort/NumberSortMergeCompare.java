package com.welderio.hbase.coprocessor.sort;

import java.math.BigDecimal;

class NumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp < min
    public boolean compareTo(String minKey,String tempKey) {
        // Smaller number (decimals too) wins; equal keys return false, so the earlier candidate stays.
        return  (new BigDecimal(minKey).compareTo(new BigDecimal(tempKey)) > 0);
    }
}
