package com.welderio.hbase.coprocessor.sort;

class DescNumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp > min
    public boolean compareTo(String minKey,String tempKey) {
        // Larger integer wins, giving descending order; non-integer keys throw
        // NumberFormatException.
        return  (Integer.parseInt(minKey) < Integer.parseInt(tempKey));
    }
}
