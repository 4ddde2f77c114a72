/*
 * Reports whether a's int value strictly exceeds b's; unparsable text throws
 * NumberFormatException.
 */
package com.welderio.hbase.coprocessor.sort;

class IntGreaterThanComparator extends ValueComparator{
	@Override
	public boolean compare(String a, String b){
		int intA = Integer.parseInt(a);
		int intB = Integer.parseInt(b);
		if(intA > intB){
			return true;
		}
		return false;
	}
}
