/*
 * Strategy base: compareTo returns true when tempKey should replace minKey.
 */
package com.welderio.hbase.coprocessor.sort;

abstract class AbstractSortMergeCompare {
    public abstract boolean compareTo(String minKey,String tempKey);
}
