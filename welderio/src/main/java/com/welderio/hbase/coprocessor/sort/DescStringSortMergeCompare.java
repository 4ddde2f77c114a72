/*
 * Descending text order: tempKey wins when it sorts after minKey by String.compareTo.
 */
package com.welderio.hbase.coprocessor.sort;

class DescStringSortMergeCompare extends AbstractSortMergeCompare {
	@Override
	//true = temp > min
	public boolean compareTo(String minKey,String tempKey) {
		return (minKey.compareTo(tempKey) < 0);
	}
}
