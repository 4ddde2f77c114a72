package com.welderio.hbase.coprocessor.sort;

import java.math.BigDecimal;

class DescNumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp > min
    public boolean compareTo(String minKey,String tempKey) {
        // Larger number (decimals too) wins, giving descending order; non-numeric keys throw
        // NumberFormatException.
        return  (new BigDecimal(minKey).compareTo(new BigDecimal(tempKey)) < 0);
    }
}
