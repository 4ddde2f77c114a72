/*
 * Fills tokens equal to SystemDate, Hour, Minute or Second. SystemDate gets the current date as
 * yyyy-MM-dd; the others get the matching field of the current 24-hour time. The parts then go to
 * the next rule.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SysDateTimeRule extends Rule {

	private static final String SYS_DATE = "SystemDate";
	private static final String HOUR = "Hour";
	private static final String MINUTE = "Minute";
	private static final String SECOND = "Second";

	private SimpleDateFormat sdf = null;

	public SysDateTimeRule(Rule rule) {
		super(rule);
		sdf = new SimpleDateFormat("yyyy-MM-dd");
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] generatedPart) {

		int i = 0;

		// Hour, minute and second all come from this one reading per call, while the date is read
		// separately. The fields are not zero-padded, so 9:05 gives "9" and "5".
		Calendar now = GregorianCalendar.getInstance();
		for (String each : rules) {
			if (each.matches(SYS_DATE)) {
				generatedPart[i] = sdf.format(new Date());
			} else if (each.matches(HOUR)) {
				generatedPart[i] = now.get(GregorianCalendar.HOUR_OF_DAY) + "";
			} else if (each.matches(MINUTE)) {
				generatedPart[i] = now.get(GregorianCalendar.MINUTE) + "";
			} else if (each.matches(SECOND)) {
				generatedPart[i] = now.get(GregorianCalendar.SECOND) + "";
			}
			i++;
		}

		return nextDesign(rules, generatedPart);
	}

	protected static boolean find(String rule) {
		return rule.matches(SYS_DATE) || rule.matches(HOUR) || rule.matches(MINUTE) || rule.matches(SECOND);
	}
}
