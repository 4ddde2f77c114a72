/*
 * Builds small ResultBeans by hand and runs one phase 2 implementation on each, so a test sees one
 * rule's effect alone. HAVING results are compared as sorted key sets, so the order of the kept
 * groups is not checked there; only the ORDER BY test compares key order.
 */
package com.welderio.hbase.coprocessor.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.AggregationUtil;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbase.coprocessor.merge.file.ResultBeanFileFormatConvertV2;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;
import com.welderio.xml.coder.HareResultBeanFileEncoder;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The phase 2 rules without a cluster: HAVING compares, DISTINCT, ORDER BY, the cells, function
 * names, the row file and the beans' equals.
 */
public class ResultRulesTest {

  /** Rows dept -> [dept, SUM(salary)]: eng 600, hr 4000000010, ops 450, it 9.5 */
  private static ResultBean groups() {
    // LinkedHashMap keeps insertion order, so each implementation receives eng, hr, ops, it in
    // that order.
    Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
    // 4000000010 lies beyond the int range, yet the tests expect hr among the sums above 500.
    String[][] values = { { "eng", "600" }, { "hr", "4000000010" }, { "ops", "450" }, { "it", "9.5" } };
    for (String[] value : values) {
      HareCell dept = new ValueCellString();
      dept.addValue(value[0]);
      HareCell sum = new SumCell();
      sum.addValue(value[1]);
      rows.put(value[0], new ArrayList<HareCell>(Arrays.asList(dept, sum)));
    }
    ResultBean bean = new ResultBean();
    bean.setResultMap(rows);
    return bean;
  }

  private static List<String> list(String... values) {
    return new ArrayList<String>(Arrays.asList(values));
  }

  /** The groups kept by HAVING with these steps, in post order. */
  @SafeVarargs
  private static TreeSet<String> having(List<String>... steps) {
    CriteriaBean criteria = new CriteriaBean();
    // Each list is one post-order token: a column as "C" plus its index, a literal, or an
    // operator. BETWEEN and the null checks pack all their parts into one list.
    criteria.getHavingColumns().addAll(Arrays.asList(steps));
    return new TreeSet<String>(new HavingResultBeanImpl(criteria).getSyntaxResultBean(groups())
        .getResultMap().keySet());
  }

  private static TreeSet<String> set(String... values) {
    return new TreeSet<String>(Arrays.asList(values));
  }

  @Test
  public void havingRelational() {
    // Column 1 is the sum: 600 and 4000000010 exceed 500, while 450 and 9.5 do not.
    assertEquals(set("eng", "hr"), having(list("C", "1"), list("500"), list(">")));
    assertEquals(set("eng", "hr", "ops"), having(list("C", "1"), list("450"), list(">=")));
    // 9.5 < 450 as numbers, though "9.5" > "450" as text
    assertEquals(set("it"), having(list("C", "1"), list("450"), list("<")));
    assertEquals(set("ops"), having(list("C", "1"), list("450"), list("=")));
    assertEquals(set("eng", "hr", "it"), having(list("C", "1"), list("450"), list("<>")));
    // Column 0 is dept, and quoted literals compare as text, so > 'f' keeps hr, it and ops but not
    // eng.
    assertEquals(set("eng"), having(list("C", "0"), list("'eng'"), list("=")));
    assertEquals(set("hr", "it", "ops"), having(list("C", "0"), list("'f'"), list(">")));
    // This is dept LIKE '%h%' OR dept LIKE '%n%': hr matches the first pattern and eng the second.
    assertEquals(set("eng", "hr"), having(list("C", "0"), list("'%h%'"), list("LIKE"), list("C", "0"),
        list("'%n%'"), list("LIKE"), list("OR")));
    assertEquals(set("hr", "it", "ops"), having(list("C", "0"), list("'e%'"), list("NOTLIKE")));
    // 500 < sum < 1000 keeps only eng's 600; AND joins the two comparisons pushed before it.
    assertEquals(set("eng"), having(list("C", "1"), list("500"), list(">"), list("C", "1"), list("1000"),
        list("<"), list("AND")));
  }

  @Test
  public void havingBetween() {
    // After BETWEEN comes KW_FALSE for a plain range or KW_TRUE for its negation, then the column
    // and both bounds; 450 and 600 are both kept, so the bounds are inclusive.
    assertEquals(set("eng", "ops"), having(list("BETWEEN", "KW_FALSE", "C", "1", "450", "600")));
    assertEquals(set("hr", "it"), having(list("BETWEEN", "KW_TRUE", "C", "1", "450", "600")));
    // As text, eng and hr lie between 'a' and 'hz', while it and ops sort after 'hz'.
    assertEquals(set("eng", "hr"), having(list("BETWEEN", "KW_FALSE", "C", "0", "'a'", "'hz'")));
    // a bound that is a column: SUM BETWEEN SUM AND 600, SUM BETWEEN SUM AND SUM
    assertEquals(set("eng", "it", "ops"), having(list("BETWEEN", "KW_FALSE", "C", "1", "C", "1", "600")));
    assertEquals(set("eng", "hr", "it", "ops"),
        having(list("BETWEEN", "KW_FALSE", "C", "1", "C", "1", "C", "1")));
  }

  @Test
  public void havingIsNull() {
    // Every sum cell holds a value, so IS NOT NULL keeps all four and IS NULL keeps none.
    assertEquals(set("eng", "hr", "it", "ops"), having(list("TOK_ISNOTNULL", "C", "1")));
    assertEquals(set(), having(list("TOK_ISNULL", "C", "1")));
  }

  @Test
  public void distinctKeepsEveryColumn() {
    // dept, COUNT(DISTINCT name), a column whose only function is DISTINCT (CONCAT is none of the
    // five), dept: each keeps its place
    CriteriaBean criteria = new CriteriaBean();
    TableBean table = new TableBean();
    table.setTableName("staff");
    criteria.getTableName().add(table);
    criteria.getMetaDataType().put("staff", new LinkedHashMap<String, Map<String, String>>());
    // A single name is a plain column; otherwise the list holds the function, its argument and
    // TOK_FUNCTIONDI for a DISTINCT call.
    for (List<String> column : Arrays.asList(list("dept"), list("count", "name", "TOK_FUNCTIONDI"),
        list("concat", "name", "TOK_FUNCTIONDI"), list("dept"))) {
      ColumnBean bean = new ColumnBean();
      bean.setColumnName(column);
      criteria.getResultColumns().add(bean);
    }
    HareCell dept = new ValueCellString();
    dept.addValue("eng");
    HareCell names = new DistinctCell();
    names.addValue("amy");
    names.addValue("bob");
    // amy is added twice, so the counted column must read 2, not 3.
    names.addValue("amy");
    HareCell onlyDistinct = new DistinctCell();
    onlyDistinct.addValue("x");
    Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
    rows.put("eng", new ArrayList<HareCell>(Arrays.asList(dept, names, onlyDistinct, dept)));
    ResultBean bean = new ResultBean();
    bean.setResultMap(rows);
    List<HareCell> row = new DistinctResultBeanImpl(criteria).getSyntaxResultBean(bean)
        .getResultMap().get("eng");
    assertEquals(4, row.size());
    // The count comes out as text, the DISTINCT-only column keeps its list of values, and the
    // repeated dept column stays last.
    assertEquals("2", row.get(1).extractValue());
    assertEquals(Arrays.asList("x"), row.get(2).extractValues());
    assertEquals("eng", row.get(3).extractValue());
  }

  /** Keys (the third value) of rows [string, number, key] after ORDER BY C first, C 2; "-" is null. */
  private static List<String> orderBy(String first, String... rows) {
    CriteriaBean criteria = new CriteriaBean();
    // The chosen column is the first sort key, and column 2, the row key, breaks ties; both sort
    // ascending.
    for (String index : new String[] { first, "2" }) {
      ColumnBean column = new ColumnBean();
      column.setColumnName(list("C", index));
      column.setSequence("ASC");
      criteria.getOrderByColumns().add(column);
    }
    Map<String, List<HareCell>> map = new LinkedHashMap<String, List<HareCell>>();
    for (String row : rows) {
      String[] values = row.split(",");
      List<HareCell> cells = Arrays.<HareCell>asList(new ValueCellString(), new ValueCellNumber(),
          new ValueCellString());
      for (int i = 0; i < 3; i++) {
        // "-" becomes a null value, so both the string and the number column can hold nulls.
        cells.get(i).addValue(values[i].equals("-") ? null : values[i]);
      }
      map.put(values[2], cells);
    }
    ResultBean bean = new ResultBean();
    bean.setResultMap(map);
    return new ArrayList<String>(new OrderByResultBeanImpl(criteria).getSyntaxResultBean(bean)
        .getResultMap().keySet());
  }

  @Test
  public void orderByTwoNullsGoesToNextColumn() {
    // a and b are both null in the first key and tie, so column 2 orders them; c is non-null there
    // and comes after, so nulls sort first when ascending.
    assertEquals(list("a", "b", "c"), orderBy("0", "-,-,a", "-,-,b", "x,5,c"));
    assertEquals(list("a", "b", "c"), orderBy("1", "-,-,a", "-,-,b", "x,5,c"));
  }

  @Test
  public void emptyRowIsWrittenAsItsKey() throws Exception {
    Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
    rows.put("k", new ArrayList<HareCell>());
    ResultBean bean = new ResultBean();
    bean.setResultMap(rows);
    StringWriter out = new StringWriter();
    BufferedWriter writer = new BufferedWriter(out);
    new ResultBeanFileFormatConvertV2(new Configuration(), "/tmp").resultBeanWriteToFile(writer, bean);
    // Without flush the text could still sit in BufferedWriter's buffer, and out would read empty.
    writer.flush();
    // The key and the separator are written even with no cells after them, followed by a newline.
    assertEquals("k" + HareResultBeanFileEncoder.getKeyValueSeparated() + "\n", out.toString());
  }

  @Test
  public void beansWithUnsetFieldsCompare() {
    ColumnBean named = new ColumnBean();
    named.setColumnName(list("dept"));
    // Two beans with every field unset are equal, so equals must handle null fields on both sides.
    assertEquals(new ColumnBean(), new ColumnBean());
    assertFalse(new ColumnBean().equals(named));
    TableBean table = new TableBean();
    table.setTableName("staff");
    TableBean same = new TableBean();
    same.setTableName("staff");
    assertEquals(table, same);
    // Equality covers the alias too, not just the table name.
    same.setTableAlias("s");
    assertFalse(table.equals(same));
  }

  @Test
  public void minAndMaxStartEmpty() {
    MinCell min = new MinCell();
    // The cell has no seed value: its first value becomes the min, however large.
    min.addValue("2000000000");
    assertEquals("2000000000", min.extractValue());
    MaxCell max = new MaxCell();
    max.addValue("-2000000000");
    assertEquals("-2000000000", max.extractValue());
    // an empty cell reads null, written "null", and changes nothing when merged
    MinCell empty = new MinCell();
    assertEquals(null, empty.extractValue());
    empty.setMin(String.valueOf(empty));
    min.mergeCell(empty);
    assertEquals("2000000000", min.extractValue());
    // Merging into an empty cell takes the other cell's value.
    empty.mergeCell(min);
    assertEquals("2000000000", empty.extractValue());
    MaxCell emptyMax = new MaxCell();
    max.mergeCell(emptyMax);
    emptyMax.mergeCell(max);
    assertEquals("-2000000000", emptyMax.extractValue());
  }

  @Test
  public void functionNamesAreWholeNames() {
    assertTrue(AggregationUtil.isFunction("sum"));
    assertTrue(AggregationUtil.isFunction("Count"));
    assertTrue(AggregationUtil.isFunction("MAX"));
    // Matching ignores case but needs the whole name, so a name that only starts with sum, max or
    // min is not a function.
    assertFalse(AggregationUtil.isFunction("summary"));
    assertFalse(AggregationUtil.isFunction("max_1"));
    assertFalse(AggregationUtil.isFunction("minutes"));
  }
}
