package com.welderio.hbase.coprocessor.sort;

class NumberSortMergeCompare extends AbstractSortMergeCompare {
    @Override
    //true = temp < min
    public boolean compareTo(String minKey,String tempKey) {
        // Smaller integer wins; equal keys return false, so the earlier candidate stays.
        return  (Integer.parseInt(minKey) > Integer.parseInt(tempKey));
    }
}
