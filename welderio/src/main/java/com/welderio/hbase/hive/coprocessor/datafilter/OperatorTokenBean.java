/*
 * Carries the operator vocabularies that steer evaluation: FilterCoprocessor dispatches tokens by
 * the relational and logical lists, and the operators use the arithmetic list to recognise
 * arithmetic tokens among operands.
 */
package com.welderio.hbase.hive.coprocessor.datafilter;

import java.util.List;

public class OperatorTokenBean {
	
	private List<String> relationalTokens;
	private List<String> logicalTokens;
	private List<String> otherTokens;
	private List<String> arithmeticToken;

	/**
	 * This form leaves otherTokens null, so getOtherTokens then returns null.
	 */
	public OperatorTokenBean(
			List<String> relationalTokens, 
			List<String> logicalTokens,
			List<String> arithmeticToken) {
		this.relationalTokens = relationalTokens;
		this.logicalTokens = logicalTokens;
		this.arithmeticToken = arithmeticToken;
	}

	public OperatorTokenBean(
			List<String> relationalTokens, 
			List<String> logicalTokens,
			List<String> otherTokens, 
			List<String> arithmeticToken) {
		this.relationalTokens = relationalTokens;
		this.logicalTokens = logicalTokens;
		this.otherTokens = otherTokens;
		this.arithmeticToken = arithmeticToken;
	}

	public List<String> getRelationalTokens() {
		return relationalTokens;
	}

	public List<String> getLogicalTokens() {
		return logicalTokens;
	}

	public List<String> getOtherTokens() {
		return otherTokens;
	}

	public List<String> getArithmeticToken() {
		return arithmeticToken;
	}
}
