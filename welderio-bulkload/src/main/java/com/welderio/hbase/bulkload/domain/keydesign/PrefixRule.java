/*
 * Copies the text after "Prefix!" into each matching slot of the row key parts, leaving other
 * slots untouched, then passes the array to the next rule.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;

public class PrefixRule extends Rule {

	private final static String EXPRESSION = "Prefix!.*";

	public PrefixRule(final Rule rule) {
		super(rule);
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] generatedPart) {
		int i = 0;

		for (String each : rules) {
			if (find(each)) {
				// Everything after the first "!" is used literally, so "Prefix!A!B" yields "A!B".
				generatedPart[i] = each.substring(each.indexOf("!") + 1);
			}
			i++;
		}

		return nextDesign(rules, generatedPart);
	}

	protected static boolean find(String rule) {
		// matches tests the whole string, so only rules that begin with "Prefix!" are found.
		return rule.matches(EXPRESSION);
	}

}
