/*
 * Checks FilterCoprocessor.getResult, which decides from one row's cells whether a WHERE condition
 * holds, without a cluster. Each test builds cells with row, names the required columns, and gives
 * the condition as steps. A comparison step lists operator, column, TOK_TABLE_OR_COL and operands,
 * and a logical step follows the two steps it joins. The metadata fixed in filter types salary as
 * Long and name and dept as String, so salary compares as a number and the others as text.
 */
package com.welderio.hbase.hive.coprocessor.datafilter;

import static org.junit.Assert.assertEquals;

import com.welderio.ResolveSymbolConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** The WHERE filter on one row's cells, without a cluster: tokens in post order, operator first. */
public class FilterCoprocessorTest {

  /**
   * Built once from the relational, logical and operator token sets of ResolveSymbolConstant, and
   * passed unchanged to every getResult call.
   */
  private static final OperatorTokenBean TOKENS = new OperatorTokenBean(
      ResolveSymbolConstant.getRelationalToken(), ResolveSymbolConstant.getLogicalToken(),
      ResolveSymbolConstant.getOperatorToken());

  /** A row of table columns name, dept (left out when null) and salary. */
  private static List<Cell> row(String name, String dept, String salary) {
    // Every cell has row key r1 and family cf; its qualifier matches a cf:qualifier entry in the
    // metadata.
    List<Cell> cells = new ArrayList<Cell>();
    cells.add(cell("name", name));
    if (dept != null) {
      cells.add(cell("dept", dept));
    }
    cells.add(cell("salary", salary));
    return cells;
  }

  private static Cell cell(String qualifier, String value) {
    return new KeyValue(Bytes.toBytes("r1"), Bytes.toBytes("cf"), Bytes.toBytes(qualifier),
        Bytes.toBytes(value));
  }

  /**
   * Steps reach getResult as a list, in the order the test gives them.
   */
  @SafeVarargs
  private static boolean filter(List<Cell> row, List<String> columns, List<String>... steps)
      throws Exception {
    // salary is typed Long, yet relational expects "100.0" to equal 100, so the comparison must
    // accept decimal text.
    Map<String, Map<String, String>> meta = new LinkedHashMap<String, Map<String, String>>();
    meta.put("name", meta("cf:name", String.class.getName()));
    meta.put("dept", meta("cf:dept", String.class.getName()));
    meta.put("salary", meta("cf:salary", Long.class.getName()));
    // A new FilterCoprocessor on each call keeps state from carrying over between assertions.
    return new FilterCoprocessor().getResult(row, columns, Arrays.asList(steps), meta, TOKENS);
  }

  private static Map<String, String> meta(String column, String type) {
    Map<String, String> meta = new LinkedHashMap<String, String>();
    meta.put(column, type);
    return meta;
  }

  private static final List<String> SALARY = Arrays.asList("salary");
  private static final List<String> NAME = Arrays.asList("name");

  private static List<String> step(String... tokens) {
    return Arrays.asList(tokens);
  }

  @Test
  public void relational() throws Exception {
    // The comparison is strict: 120 > 120 fails, while the >= step just below passes.
    List<String> over120 = step(">", "salary", "TOK_TABLE_OR_COL", "120");
    assertEquals(true, filter(row("bob", "eng", "200"), SALARY, over120));
    assertEquals(false, filter(row("amy", "eng", "100"), SALARY, over120));
    assertEquals(false, filter(row("amy", "eng", "120"), SALARY, over120));
    assertEquals(true, filter(row("amy", "eng", "120"), SALARY, step(">=", "salary", "TOK_TABLE_OR_COL", "120")));
    // numbers compare as numbers: 1000 > 999, though "1000" < "999" as text
    assertEquals(true, filter(row("amy", "eng", "1000"), SALARY, step(">", "salary", "TOK_TABLE_OR_COL", "999")));
    assertEquals(true, filter(row("amy", "eng", "100.0"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "100")));
    // Text literals keep their single quotes in the step and are compared with the bare cell
    // value, here bob.
    assertEquals(true, filter(row("bob", "eng", "1"), NAME, step("=", "name", "TOK_TABLE_OR_COL", "'bob'")));
    assertEquals(false, filter(row("bob", "eng", "1"), NAME, step("<>", "name", "TOK_TABLE_OR_COL", "'bob'")));
    // Text compares by order: bob sorts before cat.
    assertEquals(true, filter(row("bob", "eng", "1"), NAME, step("<", "name", "TOK_TABLE_OR_COL", "'cat'")));
  }

  @Test
  public void logical() throws Exception {
    List<String> columns = Arrays.asList("salary", "name");
    List<String> over120 = step(">", "salary", "TOK_TABLE_OR_COL", "120");
    List<String> isBob = step("=", "name", "TOK_TABLE_OR_COL", "'bob'");
    // The two comparison steps come first and the logical word last; AND and "and" are both
    // accepted, and || acts as OR. Trace: eve with 200 passes over120 but fails isBob, so AND is
    // false and OR true; with 20 both fail, so || is false.
    assertEquals(true, filter(row("bob", "eng", "200"), columns, over120, isBob, step("AND")));
    assertEquals(false, filter(row("eve", "eng", "200"), columns, over120, isBob, step("and")));
    assertEquals(true, filter(row("eve", "eng", "200"), columns, over120, isBob, step("OR")));
    assertEquals(false, filter(row("eve", "eng", "20"), columns, over120, isBob, step("||")));
  }

  @Test
  public void between() throws Exception {
    // The second token picks the form: KW_FALSE is plain BETWEEN and KW_TRUE is NOT BETWEEN. The
    // bounds are inclusive, so 100 and 300 lie inside, 301 lies outside, NOT BETWEEN rejects 200
    // and accepts 99.
    List<String> inside = step("BETWEEN", "KW_FALSE", "salary", "TOK_TABLE_OR_COL", "100", "300");
    List<String> outside = step("BETWEEN", "KW_TRUE", "salary", "TOK_TABLE_OR_COL", "100", "300");
    assertEquals(true, filter(row("a", "b", "100"), SALARY, inside));
    assertEquals(true, filter(row("a", "b", "300"), SALARY, inside));
    assertEquals(false, filter(row("a", "b", "301"), SALARY, inside));
    assertEquals(false, filter(row("a", "b", "200"), SALARY, outside));
    assertEquals(true, filter(row("a", "b", "99"), SALARY, outside));
    // Text bounds work the same way: amy ≤ bob ≤ cat.
    assertEquals(true, filter(row("bob", "b", "1"), NAME,
        step("BETWEEN", "KW_FALSE", "name", "TOK_TABLE_OR_COL", "'amy'", "'cat'")));
  }

  @Test
  public void like() throws Exception {
    // LIKE matches the whole value, % standing for any run and _ for one character: abob fails b%,
    // and bob matches b_b. NOTLIKE inverts it, RLIKE finds bo anywhere in abob, and REGEXP ^b
    // rejects amy.
    assertEquals(true, filter(row("bob", "b", "1"), NAME, step("LIKE", "name", "TOK_TABLE_OR_COL", "'b%'")));
    assertEquals(false, filter(row("abob", "b", "1"), NAME, step("LIKE", "name", "TOK_TABLE_OR_COL", "'b%'")));
    assertEquals(true, filter(row("bob", "b", "1"), NAME, step("LIKE", "name", "TOK_TABLE_OR_COL", "'b_b'")));
    assertEquals(true, filter(row("abob", "b", "1"), NAME, step("NOTLIKE", "name", "TOK_TABLE_OR_COL", "'b%'")));
    assertEquals(true, filter(row("abob", "b", "1"), NAME, step("RLIKE", "name", "TOK_TABLE_OR_COL", "'bo'")));
    assertEquals(false, filter(row("amy", "b", "1"), NAME, step("REGEXP", "name", "TOK_TABLE_OR_COL", "'^b'")));
    // other characters of a LIKE pattern are literal text
    assertEquals(false, filter(row("axb", "b", "1"), NAME, step("LIKE", "name", "TOK_TABLE_OR_COL", "'a.b'")));
    // The ( in f(% is literal, so f(x matches.
    assertEquals(true, filter(row("f(x", "b", "1"), NAME, step("LIKE", "name", "TOK_TABLE_OR_COL", "'f(%'")));
  }

  @Test
  public void isNull() throws Exception {
    List<String> columns = Arrays.asList("dept");
    // An IS NULL step has no operand after the column token; a null dept makes row leave out the
    // dept cell.
    assertEquals(true, filter(row("bob", null, "1"), columns, step("TOK_ISNULL", "dept", "TOK_TABLE_OR_COL")));
    assertEquals(false, filter(row("bob", "eng", "1"), columns, step("TOK_ISNULL", "dept", "TOK_TABLE_OR_COL")));
    assertEquals(true, filter(row("bob", "eng", "1"), columns, step("TOK_ISNOTNULL", "dept", "TOK_TABLE_OR_COL")));
    // a row without the column passes no comparison
    assertEquals(false, filter(row("bob", null, "1"), columns, step("=", "dept", "TOK_TABLE_OR_COL", "'eng'")));
    // NOTLIKE and NOT BETWEEN also fail on the missing column, so a negated operator does not let
    // such a row through.
    assertEquals(false, filter(row("bob", null, "1"), columns, step("NOTLIKE", "dept", "TOK_TABLE_OR_COL", "'e%'")));
    assertEquals(false, filter(row("bob", null, "1"), columns, step("BETWEEN", "KW_TRUE", "dept", "TOK_TABLE_OR_COL", "'a'", "'c'")));
  }

  @Test
  public void arithmetic() throws Exception {
    // salary = 100 + 100, salary * 2 > 300, salary % 7 = 4, 6 & 3 = 2
    assertEquals(true, filter(row("a", "b", "200"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "100", "100", "+")));
    // Here "2", "*" come before the bound and apply to the column: 200 × 2 = 400 > 300 passes, 100
    // × 2 = 200 does not.
    assertEquals(true, filter(row("a", "b", "200"), SALARY, step(">", "salary", "TOK_TABLE_OR_COL", "2", "*", "300")));
    assertEquals(false, filter(row("a", "b", "100"), SALARY, step(">", "salary", "TOK_TABLE_OR_COL", "2", "*", "300")));
    assertEquals(true, filter(row("a", "b", "200"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "7", "%", "4")));
    // 200 / 50 = 4; below, 6 - 1 = 5.
    assertEquals(true, filter(row("a", "b", "200"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "50", "/", "4")));
    assertEquals(true, filter(row("a", "b", "6"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "3", "&", "2")));
    assertEquals(true, filter(row("a", "b", "6"), SALARY, step("=", "salary", "TOK_TABLE_OR_COL", "1", "-", "5")));
    // salary / 3 = 66.66...
    assertEquals(true, filter(row("a", "b", "200"), SALARY, step(">", "salary", "TOK_TABLE_OR_COL", "3", "/", "66")));
  }
}
