/*
 * Applies one arithmetic or bitwise operator to the operand stack it shares with
 * handleFilterValue. It consumes the operands and keeps the result as a text CellValue, read
 * through getResult, which the caller pushes back. Operands are parsed as BigDecimal from their
 * text, so a non-numeric operand throws NumberFormatException. Results use plain notation, so 1E+3
 * is written 1000 and still counts as numeric later.
 */
package com.welderio.hbase.hive.coprocessor.datafilter.filter;

import com.welderio.hbase.hive.coprocessor.datafilter.CellValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArithmeticOperator extends AbstractOperator {
	private static final Logger logger = LoggerFactory.getLogger(ArithmeticOperator.class);

	private CellValue result;
	/**
	 * This is the caller's stack itself, so each pop here removes the operand from the caller's
	 * stack too.
	 */
	private Stack<CellValue> values;

	public ArithmeticOperator(String operator, Stack<CellValue> values) {
		this.operator = operator;
		this.values = values;
	}

	@Override
	public boolean execute() throws Exception {
		logger.debug("ArithmeticOperator execute : " + operator);

		String executeResult = null;
		// The right operand is on top and is popped first: with "7", "2" on the stack, "-" gives 7
		// - 2 = 5.
		if (operator.equals("+")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = value1.add(value2).toPlainString();
		} else if (operator.equals("-")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = value1.subtract(value2).toPlainString();
		} else if (operator.equals("*")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = value1.multiply(value2).toPlainString();
		} else if (operator.equals("/")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			// The quotient is rounded to 34 digits (1 / 3 gives 0.333...3); 1 / 4 gives 0.25. A zero
			// divisor throws ArithmeticException.
			executeResult = value1.divide(value2, MathContext.DECIMAL128).toPlainString();
		} else if (operator.equals("%")) {
			// The remainder takes the sign of the dividend: -7 % 3 gives -1, and 7 % -3 gives 1.
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = value1.remainder(value2).toPlainString();
		} else if (operator.equals("&")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = getLogicalAndValue(value1, value2);
		} else if (operator.equals("|")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = getLogicalORValue(value1, value2);
		} else if (operator.equals("^")) {
			BigDecimal value2 = new BigDecimal(values.pop().getValueString());
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = getLogicalXORValue(value1, value2);
		} else if (operator.equals("~")) {
			BigDecimal value1 = new BigDecimal(values.pop().getValueString());
			executeResult = getLogicalNOTValue(value1);
		} else {
			throw new Exception("unrecognized token : " + operator);
		}
		// Any run that does not throw returns true. The boolean only reports completion, and the
		// value itself is read through getResult.
		result = new CellValue(executeResult);
		return true;
	}

	/**
	 * Get logical values, performing bitwise operations.
	 * 
	 * @param value
	 * @return int value
	 */
	private int getLogicalOperatorValue(BigDecimal value) {
		logger.debug("ArithmeticOperator getLogicalOperatorValue");

		// Integer.valueOf on the plain text needs a whole number within int range, so "2.0" or
		// "3000000000" throw NumberFormatException.
		int result = Integer.valueOf(value.toPlainString());
		return result;
	}

	/**
	 * Performs bitwise and operation.
	 * 
	 * @param value1
	 * @param value2
	 * @return String value
	 */
	private String getLogicalAndValue(BigDecimal value1, BigDecimal value2) {
		logger.debug("ArithmeticOperator getLogicalAndValue");

		String result = "";
		int a1 = 0;
		int a2 = 0;
		a1 = getLogicalOperatorValue(value1);
		a2 = getLogicalOperatorValue(value2);
		result = String.valueOf(a1 & a2);
		return result;
	}

	/**
	 * Performs bitwise or operation.
	 * 
	 * @param value1
	 * @param value2
	 * @return String value
	 */
	private String getLogicalORValue(BigDecimal value1, BigDecimal value2) {
		logger.debug("ArithmeticOperator getLogicalORValue");

		String result = "";
		int a1 = 0;
		int a2 = 0;
		a1 = getLogicalOperatorValue(value1);
		a2 = getLogicalOperatorValue(value2);
		result = String.valueOf(a1 | a2);
		return result;
	}

	/**
	 * Performs bitwise xor operation.
	 * 
	 * @param value1
	 * @param value2
	 * @return String value
	 */
	private String getLogicalXORValue(BigDecimal value1, BigDecimal value2) {
		logger.debug("ArithmeticOperator getLogicalXORValue");

		String result = "";
		int a1 = 0;
		int a2 = 0;
		a1 = getLogicalOperatorValue(value1);
		a2 = getLogicalOperatorValue(value2);
		result = String.valueOf(a1 ^ a2);
		return result;
	}

	/**
	 * Performs bitwise not operation.
	 * 
	 * @param value
	 * @return String value
	 */
	private String getLogicalNOTValue(BigDecimal value) {
		logger.debug("ArithmeticOperator getLogicalNOTValue");

		String result = "";
		int a1 = 0;
		a1 = getLogicalOperatorValue(value);
		result = String.valueOf(~a1);
		return result;
	}

	/**
	 * Stays null until execute completes without throwing.
	 */
	public CellValue getResult() {
		return result;
	}
}
