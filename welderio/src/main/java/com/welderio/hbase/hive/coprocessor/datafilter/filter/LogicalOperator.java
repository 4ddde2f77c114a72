/*
 * Combines the two most recent true/false results on FilterCoprocessor's result stack with AND (or
 * &&) or OR (or ||). Any other operator throws.
 */
package com.welderio.hbase.hive.coprocessor.datafilter.filter;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalOperator extends AbstractOperator {
	private static final Logger logger = LoggerFactory.getLogger(RelationalOperator.class);
	private Stack<String> stack;

	public LogicalOperator() {

	}

	public LogicalOperator(String operator, Stack<String> stack) {
		this.operator = operator;
		this.stack = stack;
	}

	@Override
	public boolean execute() throws Exception {
		logger.debug("LogicalOperator execute");

		boolean value1 = false;
		boolean value2 = false;
		boolean result = false;

		// The right result is on top and is popped first. Boolean.valueOf reads any text other
		// than "true", ignoring case, as false. Both sides were already evaluated, so there is no
		// short-circuit.
		value2 = Boolean.valueOf(stack.pop());
		value1 = Boolean.valueOf(stack.pop());

		if (operator.equals("AND") || operator.equals("&&")) {
			result = value1 && value2;
		} else if (operator.equals("OR") || operator.equals("||")) {
			result = value1 || value2;
		} else {
			throw new Exception("Not supported logical operator : " + operator);
		}
		return result;
	}

}
