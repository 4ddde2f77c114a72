/*
 * Replaces each "Columns!a,b" token with the listed columns' values from the current line, joined
 * by "_". setColumnValueMap must be called with the line's values before doDesign runs.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TableColumnRule extends Rule {

	private final static String EXPRESSION = "Columns!.*";
	private Map<String, String> columnValueMap = null;

	public TableColumnRule(final Rule rule) {
		super(rule);
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] generatedPart) {
		int i = 0;

		for (String each : rules) {
			if (find(each)) {
				String[] columns = each.substring(each.indexOf("!") + 1).split(",");
				String[] comb = new String[columns.length];
				for (int j = 0; j < columns.length; j++) {
					String column = columns[j];
					// A column missing from the map gives null, which StringUtils.join writes as
					// empty. With a=x and b absent, "Columns!a,b" becomes "x_".
					comb[j] = columnValueMap.get(column);
				}
				generatedPart[i] = StringUtils.join(comb, "_");
			}
			i++;
		}

		return nextDesign(rules, generatedPart);
	}

	public void setColumnValueMap(Map<String, String> columnValueMap) {
		this.columnValueMap = columnValueMap;
	}

	protected static boolean find(String rule) {
		return rule.matches(EXPRESSION);
	}
}
