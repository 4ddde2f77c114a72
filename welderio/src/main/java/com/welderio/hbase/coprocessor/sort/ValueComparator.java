/*
 * Defines a strict two-string ordering test, implemented by integer or lexicographic subclasses.
 */
package com.welderio.hbase.coprocessor.sort;

abstract class ValueComparator{
	public abstract boolean compare(String first, String second);
}
