package com.welderio.hbase.coprocessor.sort;

import java.math.BigDecimal;

class DescNumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp > min
    public boolean compareTo(String minKey,String tempKey) {
        // Larger number (decimals too) wins, giving descending order; non-numeric keys throw
        // NumberFormatException. An empty cell ("null") is smallest, so it comes last, as
        // ComparatorOrderBy sorts it in each split file.
        return  !tempKey.equals("null") && (minKey.equals("null") || new BigDecimal(minKey).compareTo(new BigDecimal(tempKey)) < 0);
    }
}
