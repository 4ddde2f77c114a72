/*
 * Remainder keeps num1's sign: -7 and 3 give -1.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class RemainderOperation extends Operation {

	@Override
	public String getResult() {
		return String.valueOf(num1.remainder(num2));
	}
}
