/*
 * Round-trips objects through XML files. HareXMLEncoder and HareXMLDecoder handle a full
 * CriteriaBean, a subclass bean with inherited, int, null and sorted-map properties, and a nested
 * map read back in part. HareEncoder and HareDecoder handle a list of mixed beans. Each test
 * writes to a file URI in a temporary folder with a plain Configuration, then compares what it
 * reads with the original by equals or toString.
 */
package com.welderio.xml.coder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;

public class HareXMLCoderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The column name is wrapped in a mutable ArrayList of one element; the other fields are set
	 * as given, and a null alias is allowed.
	 */
	public static ColumnBean column(String table, String name, String type, String alias, String sequence) {
		ColumnBean column = new ColumnBean();
		column.setTableName(table);
		column.setColumnName(new ArrayList<String>(Arrays.asList(name)));
		column.setColumnTypeName(type);
		column.setAliasName(alias);
		column.setSequence(sequence);
		return column;
	}

	/** A CriteriaBean with every part a query uses, the way the SQL front end fills it. */
	public static CriteriaBean sampleCriteria() {
		CriteriaBean bean = new CriteriaBean();
		bean.setExecuteSql("select f:city, sum(f:amount) from sales where f:amount > 10 group by f:city limit 5");
		TableBean table = new TableBean();
		table.setTableName("sales");
		table.setTableAlias("s");
		bean.getTableName().add(table);
		bean.setSelectColumn(column("sales", "f:city", "java.lang.String", "city", "0"));
		bean.setSelectColumn(column("sales", "sum(f:amount)", "java.math.BigDecimal", "total", "1"));
		bean.addHbaseColumnFamily("f");
		bean.addGroupByColumn(column("sales", "f:city", "java.lang.String", null, "0"));
		// The where conditions are one flat token list, while the filter and having hold one list
		// per step.
		bean.getWhereCoditions().addAll(Arrays.asList("f:amount", ">", "10"));
		bean.getWhereCoditionRequiredColumns().add("f:amount");
		bean.getWhereConditionFilter().add(new ArrayList<String>(Arrays.asList("f:amount", ">", "10")));
		bean.getHavingColumns().add(new ArrayList<String>(Arrays.asList("sum(f:amount)", ">", "100")));
		Map<String, String> types = new LinkedHashMap<String, String>();
		types.put("f:amount", "java.lang.Integer");
		Map<String, Map<String, String>> columns = new LinkedHashMap<String, Map<String, String>>();
		columns.put("f:amount", types);
		bean.getMetaDataType().put("sales", columns);
		bean.setLimitNumber(5);
		bean.setIsDistinct(true);
		// An empty, non-null index map is part of the round trip.
		bean.setIndexResultMap(new LinkedHashMap<String, List<String>>());
		return bean;
	}

	@Test
	public void criteriaBeanGoesThroughXmlFileUnchanged() {
		CriteriaBean bean = sampleCriteria();
		String path = new File(folder.getRoot(), "criteria.xml").toURI().toString();
		Configuration conf = new Configuration();

		new HareXMLEncoder(conf, path).toXML(bean);
		CriteriaBean read = (CriteriaBean) new HareXMLDecoder(conf, path).fromXML();

		// toString compares every field it prints; the getter checks pin down the lists, the
		// family and the limit, which comes back boxed as Integer 5.
		assertEquals(bean.toString(), read.toString());
		assertEquals(bean.getTableName(), read.getTableName());
		assertEquals(bean.getResultColumns(), read.getResultColumns());
		assertEquals(bean.getGroupByColumns(), read.getGroupByColumns());
		assertEquals(Arrays.asList("f"), read.getHbaseColumnFamily());
		assertEquals(bean.getWhereConditionFilter(), read.getWhereConditionFilter());
		assertEquals(Integer.valueOf(5), read.getLimitNumber());
	}

	/** "target" holds the letters "get" after its getter's prefix. */
	public static class Holder {
		private String target;
		private List<Object> items;
		public String getTarget() { return target; }
		public void setTarget(String target) { this.target = target; }
		public List<Object> getItems() { return items; }
		public void setItems(List<Object> items) { this.items = items; }
	}

	/** Target and items are inherited; getValue takes a parameter, so it is no property. */
	public static class Sample extends Holder {
		private int count;
		private Map<String, String> values;
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public Map<String, String> getValues() { return values; }
		public void setValues(Map<String, String> values) { this.values = values; }
		public String getValue(String key) { return values.get(key); }
	}

	@Test
	public void beanWithInheritedIntNullAndSortedMapValues() {
		Sample bean = new Sample();
		// The value budget also ends in get, the same letters the property name holds.
		bean.setTarget("budget");
		// The null element in the middle must survive.
		bean.setItems(new ArrayList<Object>(Arrays.asList("a", null, "b")));
		bean.setCount(3);
		// A TreeMap with a null value under k; Map equality compares entries, so the map read back
		// may be of another Map type.
		bean.setValues(new TreeMap<String, String>());
		bean.getValues().put("k", null);
		bean.getValues().put("m", "x");
		String path = new File(folder.getRoot(), "sample.xml").toURI().toString();
		Configuration conf = new Configuration();

		new HareXMLEncoder(conf, path).toXML(bean);
		Sample read = (Sample) new HareXMLDecoder(conf, path).fromXML();

		assertEquals("budget", read.getTarget());
		assertEquals(bean.getItems(), read.getItems());
		assertEquals(3, read.getCount());
		assertEquals(bean.getValues(), read.getValues());
	}

	@Test
	public void rangeLimitsTheOuterMapOnly() {
		Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
		for (String key : Arrays.asList("a", "b", "c")) {
			map.put(key, new LinkedHashMap<String, String>());
			map.get(key).put("x", "1");
			map.get(key).put("y", "2");
			map.get(key).put("z", "3");
		}
		String path = new File(folder.getRoot(), "map.xml").toURI().toString();
		Configuration conf = new Configuration();

		new HareXMLEncoder(conf, path).toXML(map);
		// Per the expected result, the arguments 0 and 2 yield the outer entries a and b, each
		// inner map whole with x, y and z.
		Object read = new HareXMLDecoder(conf, path, 0, 2).fromXML();

		// Removing c makes the original equal to the expected partial read.
		map.remove("c");
		assertEquals(map, read);
	}

	/** HareEncoder and HareDecoder: one list holds a column without column names and a table. */
	@Test
	public void hareCoderKeepsEachBeanOfAList() {
		Holder bean = new Holder();
		bean.setTarget("budget");
		// Only the table name is set, so the column name list stays as ColumnBean builds it; the
		// read must still keep the bean's class and table name.
		ColumnBean noColumnName = new ColumnBean();
		noColumnName.setTableName("sales");
		TableBean table = new TableBean();
		table.setTableName("sales");
		table.setTableAlias("s");
		bean.setItems(new ArrayList<Object>(Arrays.asList(noColumnName, table)));
		String path = new File(folder.getRoot(), "holder.xml").toURI().toString();
		Configuration conf = new Configuration();

		new HareEncoder(conf, path).toXML(bean);
		Holder read = (Holder) new HareDecoder(conf, path).fromXML();

		assertEquals("budget", read.getTarget());
		assertEquals("sales", ((ColumnBean) read.getItems().get(0)).getTableName());
		// The TableBean read back must equal the original, alias included.
		assertEquals(table, read.getItems().get(1));
	}
}
