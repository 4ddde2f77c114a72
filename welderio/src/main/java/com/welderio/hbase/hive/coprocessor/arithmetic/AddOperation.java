/*
 * Adds the two BigDecimal operands and returns the exact sum as a string.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class AddOperation extends Operation {

	@Override
	public String getResult() {
		return String.valueOf(num1.add(num2));
	}
}
