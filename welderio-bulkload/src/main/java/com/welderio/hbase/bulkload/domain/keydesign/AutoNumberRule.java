/*
 * Fills every token of the form "AutoNum!step!start" with a zero-padded counter that grows by step
 * on each call, then passes the parts to the next rule.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutoNumberRule extends Rule {

	private final static String EXPRESSION = "AutoNum!.*";
	/**
	 * Maps a token's position in rules to "step_lastValue". An entry is added the first time the
	 * token is seen and rewritten on each later call.
	 */
	private Map<Integer, String> incrementals = null;

	public AutoNumberRule(final Rule rule) {
		super(rule);
		this.incrementals = new LinkedHashMap<>();
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] generatedPart) {
		int i = 0;
		int autoNo = 0;
		for (String each : rules) {
			if (find(each)) {
				autoNo++;
				String[] parts = each.substring(each.indexOf("!") + 1).split("!");

				// autoNo counts the tokens met in this call, so it exceeds the map size only on
				// the first call. With "AutoNum!1!0001" the first key gets 0002 and the next gets
				// 0003. The digit count of the last value sets the pad width.
				if (autoNo > incrementals.size()) {
					incrementals.put(i, parts[0] + "_" + parts[1]);
				} else {
					parts = incrementals.get(i).split("_");
				}

				int counter = Integer.parseInt(parts[1]);

				String format = "";
				for (int ind = 0; ind < parts[1].length(); ind++) {
					format += "0";
				}

				DecimalFormat df = new DecimalFormat(format);

				counter = counter + Integer.parseInt(parts[0]);

				generatedPart[i] = df.format(counter);

				incrementals.put(i, parts[0] + "_" + generatedPart[i]);
			}

			i++;
		}

		return nextDesign(rules, generatedPart);
	}

	protected static boolean find(String rule) {
		return rule.matches(EXPRESSION);
	}
}
