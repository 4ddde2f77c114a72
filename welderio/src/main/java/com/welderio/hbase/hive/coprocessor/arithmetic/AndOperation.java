/*
 * Bitwise AND of both operands as Integers; fractional values such as 2.0 throw
 * NumberFormatException.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class AndOperation extends Operation {

	@Override
	public String getResult() {
		Integer n1 = Integer.valueOf(num1.toPlainString());
		Integer n2 = Integer.valueOf(num2.toPlainString());
		return String.valueOf(n1 & n2);
	}
}
