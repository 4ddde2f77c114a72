/*
 * Bitwise complement of num2 as Integer; num1 is ignored, so 5 gives -6.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

public class NotOperation extends Operation {

	@Override
	public String getResult() {
		Integer n2 = Integer.valueOf(num2.toPlainString());
		return String.valueOf(~n2);
	}
}
