/*
 * Base of a rule chain: each link fills its own slots of generatedPart, and nextDesign passes the
 * array on or returns it at the end of the chain.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;

public abstract class Rule {

	protected Rule rule;

	public Rule(final Rule rule) {
		this.rule = rule;
	}

	protected String[] nextDesign(List<String> rules, String[] generatedPart) {
		if (null != rule) {
			return rule.doDesign(rules, generatedPart);
		} else {
			return generatedPart;
		}
	}

	protected abstract String[] doDesign(List<String> rules, String[] generatedPart);

}
