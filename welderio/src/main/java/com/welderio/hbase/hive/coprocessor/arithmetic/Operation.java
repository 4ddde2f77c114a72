/*
 * Base for the arithmetic and bitwise operators: the setters parse operand strings into
 * BigDecimal, throwing NumberFormatException on non-numeric text, and each subclass computes
 * getResult from num1 and num2. The static operator list from ResolveSymbolConstant decides which
 * tokens count as operators.
 */
package com.welderio.hbase.hive.coprocessor.arithmetic;

import com.welderio.ResolveSymbolConstant;

import java.math.BigDecimal;
import java.util.List;

public abstract class Operation {

	private static final List<String> OPERATOR = ResolveSymbolConstant.getOperatorToken();

	protected BigDecimal num1;
	protected BigDecimal num2;


	public BigDecimal getNum1() {
		return num1;
	}

	public void setNum1(String num1) {
		this.num1 = new BigDecimal(num1);
	}

	public BigDecimal getNum2() {
		return num2;
	}

	public void setNum2(String num2) {
		this.num2 = new BigDecimal(num2);
	}

	public static boolean isOperator(String elm) {
		return OPERATOR.contains(elm);
	}

	public static List<String> getAllOperator() {
		return OPERATOR;
	}

	public abstract String getResult();
}
