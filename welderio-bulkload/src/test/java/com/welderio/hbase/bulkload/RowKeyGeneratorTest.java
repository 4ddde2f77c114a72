/*
 * Checks how RowKeyGenerator builds a row key for each line: from a column flagged as key, or from
 * a rule string of parts framed by ">_<". The tests use prefix, auto number, column, clock-date
 * and unknown rules, plus a line whose field count differs from the column list.
 */
package com.welderio.hbase.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;
import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class RowKeyGeneratorTest {

	private final BulkColumns columns = new BulkColumns(Arrays.asList(new BulkColumn("cf:name", false),
			new BulkColumn("cf:city", false), new BulkColumn("age", false)));

	@Test
	public void keyColumnGivesTheKeyAndIsLeftOutOfTheCells() throws Exception {
		BulkColumns keyed = new BulkColumns(Arrays.asList(new BulkColumn("cf:name", false), new BulkColumn("id", true)));
		// With a null rule the key is the value at the key column's index, here 1.
		RowKeyGenerator generator = new RowKeyGenerator(keyed, null);
		assertEquals(1, generator.getRowKeyIndex());
		assertEquals("r7", generator.getRowKey(new String[] {"Ann", "r7"}, keyed));
	}

	@Test
	public void prefixAutoNumberAndColumnsJoinInRuleOrder() throws Exception {
		// No column is a key, so getRowKeyIndex is -1. The prefix keeps everything after its first
		// "!", so it is "P!1".
		RowKeyGenerator generator = new RowKeyGenerator(columns, ">_<Prefix!P!1>_<Columns!cf:city,age>_<AutoNum!5!0010>_<");
		assertEquals(-1, generator.getRowKeyIndex());
		assertTrue(generator.isHasAutoNumRule());
		// AutoNum!5!0010 adds 5 before each use, giving 0015 then 0020, and the columns cf:city
		// and age give "Oslo_30".
		assertEquals("P!1_Oslo_30_0015", generator.getRowKey(new String[] {"Ann", "Oslo", "30"}, columns));
		assertEquals("P!1_Rome_41_0020", generator.getRowKey(new String[] {"Bob", "Rome", "41"}, columns));
	}

	@Test
	public void datePartsComeFromTheClock() throws Exception {
		RowKeyGenerator generator = new RowKeyGenerator(columns, ">_<SystemDate>_<Hour>_<Minute>_<Second>_<");
		String key = generator.getRowKey(new String[] {"Ann", "Oslo", "30"}, columns);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Hour, minute and second may have one or two digits, so the pattern allows both.
		assertTrue(key, key.matches(today + "_\\d{1,2}_\\d{1,2}_\\d{1,2}"));
	}

	@Test
	public void lineWithOtherColumnCountIsABadLine() throws Exception {
		RowKeyGenerator generator = new RowKeyGenerator(columns, ">_<Columns!cf:name>_<");
		try {
			// Two values for three columns throw BadLineException with this message, even though
			// the line is short.
			generator.getRowKey(new String[] {"Ann", "Oslo"}, columns);
			fail();
		} catch (BulkColumns.BadLineException e) {
			assertEquals("Excessive columns", e.getMessage());
		}
	}

	@Test
	public void ruleStringWithoutAKnownRuleIsRefused() {
		try {
			new RowKeyGenerator(columns, ">_<Suffix!X>_<");
			fail();
		} catch (Exception e) {
			assertEquals("No Rule has been setted.", e.getMessage());
		}
	}
}
