/*
 * Returns each line's row key in one of two ways. If a row key column is declared, the key is that
 * column's value. Otherwise it is built from angle-bracketed design tokens by a chain of rules,
 * and the parts are joined with "_". The chain is built once in the constructor and run for every
 * line. The line's column values go to the column rule before the chain runs.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import com.welderio.hbase.bulkload.domain.BulkColumns;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RowKeyGenerator {

	protected int rowKeyIndex = -1;
	protected String designRule;
	protected List<String> rules;
	private static final String SEPARATOR = ">_<";
	protected Rule rule;
	private boolean hasAutoNumRule = false;
	private Rule columnRule = null;

	public RowKeyGenerator(final BulkColumns bulkColumns, final String includePart) throws Exception {
		if (!bulkColumns.hasAnyRowKey()) {
			// The sentinels make the split leave a stray "<" and ">" at the ends, and subList
			// drops them. For example, "<Prefix>_<AutoNum!1!0001>" yields [Prefix,
			// AutoNum!1!0001].
			designRule = "<>_" + includePart + "_<>";
			rules = Arrays.asList(designRule.split(SEPARATOR));
			rules = rules.subList(1, rules.size() - 1);
			setRules();
		} else {
			rowKeyIndex = bulkColumns.getRowKeyColumnIndex();
		}
	}

	private void setRules() throws Exception {
		boolean prefix = false;
		boolean autoNum = false;
		boolean sysDate = false;
		boolean tableColumn = false;

		for (String each : rules) {
			if (!prefix && PrefixRule.find(each)) {
				prefix = true;
			}

			if (!tableColumn && TableColumnRule.find(each)) {
				tableColumn = true;
			}

			if (!autoNum && AutoNumberRule.find(each)) {
				autoNum = true;
			}

			if (!sysDate && SysDateTimeRule.find(each)) {
				sysDate = true;
			}
		}

		// Each new rule wraps the previous chain, so they run in the order Prefix, AutoNumber,
		// SysDateTime, TableColumn. Only kinds found in the design are created, and an exception
		// follows if none is found.
		Rule chain = null;
		TableColumnRule tableColumnRule = null;

		if (tableColumn) {
			tableColumnRule = new TableColumnRule(chain);
			chain = tableColumnRule;
		}

		if (sysDate) {
			chain = new SysDateTimeRule(chain);
		}

		if (autoNum) {
			chain = new AutoNumberRule(chain);
		}

		if (prefix) {
			chain = new PrefixRule(chain);
		}

		rule = chain;
		columnRule = tableColumnRule;
		hasAutoNumRule = autoNum;
		if (null == rule) {
			throw new Exception("No Rule has been setted.");
		}

	}

	protected String generateRowKey(Map<String, String> columnValueMap) {
		// A fresh array is made for each line. A token that no shown rule fills stays null, and
		// StringUtils.join writes it as an empty segment.
		String[] generatedPart = new String[rules.size()];
		if (null != columnRule) {
			((TableColumnRule) columnRule).setColumnValueMap(columnValueMap);
		}
		return StringUtils.join(rule.doDesign(rules, generatedPart), "_");
	}

	public String getRowKey(String[] line, BulkColumns bulkColumns) throws BulkColumns.BadLineException {
		if (rowKeyIndex != -1) {
			return line[rowKeyIndex];
		}

		return generateRowKey(bulkColumns.getColumnValueMapping(line));
	}

	public int getRowKeyIndex() {
		return rowKeyIndex;
	}

	public boolean isHasAutoNumRule() {
		return hasAutoNumRule;
	}

}
