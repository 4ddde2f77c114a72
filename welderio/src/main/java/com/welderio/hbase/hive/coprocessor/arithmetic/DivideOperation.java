/*
 * Divides with two decimals, rounding toward zero: 7 by 2 gives 3.50.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

import java.math.BigDecimal;

public class DivideOperation extends Operation {

	@Override
	public String getResult() {
		return String.valueOf(num1.divide(num2, 2, BigDecimal.ROUND_DOWN));
	}
}
