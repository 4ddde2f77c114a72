/*
 * Ascending text order: tempKey wins only when it sorts before minKey by String.compareTo.
 */
package com.welderio.hbase.coprocessor.sort;

class StringSortMergeCompare extends AbstractSortMergeCompare {
	@Override
	//true = temp < min
	public boolean compareTo(String minKey,String tempKey) {
		return (minKey.compareTo(tempKey) > 0);
	}
}
