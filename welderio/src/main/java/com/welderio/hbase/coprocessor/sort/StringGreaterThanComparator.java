/*
 * Reports whether a sorts strictly after b in String.compareTo order; equal strings give false.
 */
package com.welderio.hbase.coprocessor.sort;

class StringGreaterThanComparator extends ValueComparator{
	@Override
	public boolean compare(String a, String b){
		if(a.compareTo(b) > 0){
			return true;
		}
		return false;
	}
}
