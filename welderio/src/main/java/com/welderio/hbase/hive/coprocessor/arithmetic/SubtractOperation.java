/*
 * Returns num1 minus num2; num2 is the later postfix operand.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class SubtractOperation extends Operation {

	@Override
	public String getResult() {
		return String.valueOf(num1.subtract(num2));
	}
}
