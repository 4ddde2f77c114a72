/*
 * Multiplies exactly; the result's scale is the sum of both operands' scales.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class MultiplyOperation extends Operation {

	@Override
	public String getResult() {
		return String.valueOf(num1.multiply(num2));
	}
}
