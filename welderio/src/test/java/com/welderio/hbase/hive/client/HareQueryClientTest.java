/*
 * Integration tests that start an HBase mini cluster with BaseHiveQLEndpoint loaded on its regions
 * and fill a table split into two regions with eight staff rows. They then run queries through
 * HareQueryClient. Each query is built as a CriteriaBean, written as an XML file in a temporary
 * folder and run with a chosen relay class set on a copy of the cluster configuration. Results are
 * flattened into "|"-joined strings and compared, sorted where the query sets no order. All tests
 * share the one cluster and table, and they only read from it.
 */
package com.welderio.hbase.hive.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Joiner;
import com.welderio.HareQLConfiguration;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLEndpoint;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPoint;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPointV2;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPointV3;
import com.welderio.xml.coder.HareXMLEncoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Queries through the query client's own path (phase 1 to files on both regions of a two-region
 * table, phase 2 once) with each relay class.
 */
public class HareQueryClientTest {

  private static final String TABLE = "staff";
  /**
   * One mini cluster serves the whole class; it is started once in setUp and shut down in
   * tearDown.
   */
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    // The endpoint must be registered before the cluster starts, so that the table's regions load
    // it.
    UTIL.getConfiguration().set("hbase.coprocessor.region.classes",
        BaseHiveQLEndpoint.class.getName());
    UTIL.startMiniCluster();
    // The split key "r5" puts r1 to r4 in the first region and r5 to r8 in the second, so phase 1
    // runs on both.
    HTable table = UTIL.createTable(TableName.valueOf(TABLE),
        new byte[][] { Bytes.toBytes("cf") }, new byte[][] { Bytes.toBytes("r5") });
    // The two hr salaries each fit in an int, but their sum 4000000010 does not, so a group sum
    // must not overflow.
    String[][] rows = { { "r1", "amy", "eng", "100" }, { "r2", "bob", "eng", "200" },
        { "r3", "cat", "ops", "150" }, { "r4", "dan", "ops", "50" }, { "r5", "eve", "eng", "300" },
        { "r6", "fay", "hr", "2000000000" }, { "r7", "gus", "ops", "250" },
        { "r8", "hal", "hr", "2000000010" } };
    for (String[] row : rows) {
      Put put = new Put(Bytes.toBytes(row[0]));
      put.addColumn(Bytes.toBytes("cf"), Bytes.toBytes("name"), Bytes.toBytes(row[1]));
      put.addColumn(Bytes.toBytes("cf"), Bytes.toBytes("dept"), Bytes.toBytes(row[2]));
      put.addColumn(Bytes.toBytes("cf"), Bytes.toBytes("salary"), Bytes.toBytes(row[3]));
      table.put(put);
    }
    // Both regions must exist, or the tests would not exercise the two-region path.
    assertEquals(2, table.getRegionLocations().size());
    table.close();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** SELECT name, salary FROM staff WHERE salary > 120 */
  private static CriteriaBean whereSelect() {
    CriteriaBean criteria = criteria(column("name"), column("salary"));
    // The filter list holds operator, column, a token and the constant; salary is also listed as a
    // column the condition needs.
    criteria.getWhereConditionFilter().add(list(">", "salary", "TOK_TABLE_OR_COL", "120"));
    criteria.getWhereCoditionRequiredColumns().add("salary");
    return criteria;
  }

  /**
   * Only amy (100) and dan (50) fail salary > 120. The rest appear in string order, as sorted()
   * returns them.
   */
  private static final List<String> WHERE_ROWS = Arrays.asList("bob|200", "cat|150", "eve|300",
      "fay|2000000000", "gus|250", "hal|2000000010");

  /** SELECT dept, SUM(salary), COUNT(salary), AVG(salary), MIN(salary), MAX(salary) ... GROUP BY dept */
  private static CriteriaBean groupBy() {
    CriteriaBean criteria = criteria(column("dept"), function("sum"), function("count"),
        function("avg"), function("min"), function("max"));
    criteria.getGroupByColumns().add(column("dept"));
    return criteria;
  }

  /**
   * eng is 100+200+300 = 600 over 3 rows, average 200.00; hr is 2000000000+2000000010 = 4000000010
   * over 2, average 2000000005.00; ops is 150+50+250 = 450 over 3, average 150.00.
   */
  private static final List<String> GROUP_ROWS = Arrays.asList("eng|600|3|200.00|100|300",
      "hr|4000000010|2|2000000005.00|2000000000|2000000010", "ops|450|3|150.00|50|250");

  /** SELECT DISTINCT dept FROM staff */
  private static CriteriaBean distinct() {
    CriteriaBean criteria = criteria(column("dept"));
    criteria.setIsDistinct(true);
    return criteria;
  }

  /** SELECT DISTINCT salary FROM staff ORDER BY salary LIMIT 3: a number column, in number order */
  private static CriteriaBean distinctNumberOrderByLimit() {
    CriteriaBean criteria = criteria(column("salary"));
    criteria.setIsDistinct(true);
    // "C","0" names result column 0, the salary column.
    ColumnBean orderBy = column("C", "0");
    orderBy.setSequence("ASC");
    criteria.getOrderByColumns().add(orderBy);
    // In number order the first three distinct salaries are 50, 100, 150; string order would give
    // "100", "150", "200" instead.
    criteria.setLimitNumber(3);
    return criteria;
  }

  /** SELECT dept, SUM(salary) / COUNT(salary) FROM staff GROUP BY dept */
  private static CriteriaBean combination() {
    CriteriaBean criteria = criteria(column("dept"),
        column("sum", "salary", "TOK_FUNCTION", "count", "salary", "TOK_FUNCTION", "/"));
    criteria.getGroupByColumns().add(column("dept"));
    return criteria;
  }

  /** SELECT dept, SUM(salary) ... GROUP BY dept HAVING SUM(salary) > 500 */
  private static CriteriaBean having() {
    CriteriaBean criteria = criteria(column("dept"), function("sum"));
    criteria.getGroupByColumns().add(column("dept"));
    // The HAVING condition is also postfix: result column 1, the constant 500, then ">". eng (600)
    // and hr (4000000010) pass, while ops (450) is dropped.
    criteria.getHavingColumns().addAll(Arrays.asList(list("C", "1"), list("500"), list(">")));
    return criteria;
  }

  /** SELECT * FROM staff GROUP BY dept: the star stands for the group-by columns */
  private static CriteriaBean starGroupBy() {
    CriteriaBean criteria = criteria(column("*"));
    criteria.getGroupByColumns().add(column("dept"));
    return criteria;
  }

  /** SELECT name, salary FROM staff ORDER BY salary DESC LIMIT 3 */
  private static CriteriaBean orderByLimit() {
    CriteriaBean criteria = criteria(column("name"), column("salary"));
    ColumnBean orderBy = column("C", "1"); // result column 1
    orderBy.setSequence("DESC");
    criteria.getOrderByColumns().add(orderBy);
    // By salary descending the top three are hal 2000000010, fay 2000000000 and eve 300.
    criteria.setLimitNumber(3);
    return criteria;
  }

  @Test
  public void relayV1() throws Exception {
    String v1 = BaseHiveQLRelayPoint.class.getName();
    assertEquals(WHERE_ROWS, sorted(query(whereSelect(), v1)));
    HareQueryClient.QueryResult group = query(groupBy(), v1);
    assertEquals(Arrays.asList("dept", "SUM(salary)", "COUNT(salary)", "AVG(salary)",
        "MIN(salary)", "MAX(salary)"), group.heads);
    assertEquals(GROUP_ROWS, sorted(group));
    assertEquals(Arrays.asList("eng", "hr", "ops"), sorted(query(distinct(), v1)));
    assertEquals(Arrays.asList("50", "100", "150"), rows(query(distinctNumberOrderByLimit(), v1)));
    // The head of a combination column is its name parts joined with commas.
    assertEquals(Arrays.asList("dept", "sum,salary,TOK_FUNCTION,count,salary,TOK_FUNCTION,/"),
        query(combination(), v1).heads);
    assertEquals(Arrays.asList("eng|600", "hr|4000000010"), sorted(query(having(), v1)));
    assertEquals(Arrays.asList("hal|2000000010", "fay|2000000000", "eve|300"),
        rows(query(orderByLimit(), v1)));
    HareQueryClient.QueryResult star = query(starGroupBy(), v1);
    // The star expands to the single group-by column, so only "dept" is returned.
    assertEquals(Arrays.asList("dept"), star.heads);
    assertEquals(Arrays.asList("eng", "hr", "ops"), sorted(star));
  }

  @Test
  public void relayV3() throws Exception {
    String v3 = BaseHiveQLRelayPointV3.class.getName();
    assertEquals(WHERE_ROWS, sorted(query(whereSelect(), v3)));
    assertEquals(GROUP_ROWS, sorted(query(groupBy(), v3)));
    assertEquals(Arrays.asList("eng", "hr", "ops"), sorted(query(distinct(), v3)));
    assertEquals(Arrays.asList("eng|600", "hr|4000000010"), sorted(query(having(), v3)));
    assertEquals(Arrays.asList("hal|2000000010", "fay|2000000000", "eve|300"),
        rows(query(orderByLimit(), v3)));
  }

  @Test
  public void relayV2() throws Exception {
    assertEquals(WHERE_ROWS,
        sorted(query(whereSelect(), BaseHiveQLRelayPointV2.class.getName())));
  }

  /** SELECT DISTINCT on the rows an index lists, on a family:qualifier name, on a name no row holds */
  @Test
  public void singleDistinct() throws Exception {
    String v1 = BaseHiveQLRelayPoint.class.getName();
    CriteriaBean indexed = distinct();
    // With an index, each region reads only the rows listed under its start key.
    indexed.setIsIndexTable(true);
    Map<String, List<String>> index = new HashMap<String, List<String>>();
    // Rows r1 and r3 (eng, ops) from the first region and r6 and r7 (hr, ops) from the second
    // still yield all three departments.
    index.put("", list("r1", "r3")); // region start keys "" and "r5"
    index.put("r5", list("r6", "r7"));
    indexed.setIndexResultMap(index);
    assertEquals(Arrays.asList("eng", "hr", "ops"), sorted(query(indexed, v1)));
    // "cf:dept" is no key of the metadata map, so the HBase column is named directly.
    CriteriaBean unmapped = criteria(column("cf:dept"));
    unmapped.setIsDistinct(true);
    assertEquals(Arrays.asList("eng", "hr", "ops"), sorted(query(unmapped, v1)));
    // No row holds cf:bonus, so the result has no rows.
    CriteriaBean absent = criteria(column("cf:bonus"));
    absent.setIsDistinct(true);
    assertEquals(Collections.emptyList(), rows(query(absent, v1)));
  }

  /** SELECT 'x', COUNT(salary) FROM staff; SELECT dept, COUNT(cf:salary) ... GROUP BY dept */
  @Test
  public void constantAndUnmappedFunctionColumns() throws Exception {
    String v1 = BaseHiveQLRelayPoint.class.getName();
    // Without a GROUP BY, the eight salaries are counted into a single row, and the quoted
    // constant is returned as written.
    assertEquals(Arrays.asList("'x'|8"), rows(query(criteria(column("'x'"), function("count")), v1)));
    CriteriaBean unmapped = criteria(column("dept"), column("count", "cf:salary", "TOK_FUNCTION"));
    unmapped.getGroupByColumns().add(column("dept"));
    // Counting over the direct name cf:salary gives eng 3, hr 2 and ops 3, as counting salary
    // would.
    assertEquals(Arrays.asList("eng|3", "hr|2", "ops|3"), sorted(query(unmapped, v1)));
  }

  /** Phase 2 reads its own query, though another query ran in between */
  @Test
  public void relayReadsItsOwnQuery() throws Exception {
    final File other = folder.newFile();
    new HareXMLEncoder(UTIL.getConfiguration(), other.toURI().toString()).toXML(distinct());
    File file = folder.newFile();
    new HareXMLEncoder(UTIL.getConfiguration(), file.toURI().toString()).toXML(whereSelect());
    HareQueryClient client = new HareQueryClient(UTIL.getConfiguration(), TABLE) {
      // A second, whole DISTINCT query runs between the two phases of this one. The outer result
      // must still be the WHERE rows, so phase 2 has to read its own criteria.
      @Override
      protected String runSecondPhase(Table table, String queryDir, String criteriaName,
          List<String> files, String resultPrefix) throws IOException {
        new HareQueryClient(UTIL.getConfiguration(), TABLE).query(other.getPath());
        return super.runSecondPhase(table, queryDir, criteriaName, files, resultPrefix);
      }
    };
    assertEquals(WHERE_ROWS, sorted(client.query(file.getPath())));
  }

  @Test
  public void aFailedQueryIsReportedAtOnce() throws Exception {
    // Elapsed time is measured to show the failure surfaces without retries.
    long start = System.currentTimeMillis();
    try {
      query(whereSelect(), "com.welderio.NoSuchRelay");
      fail("no such relay class");
    } catch (IOException e) {
      // The error message must name the relay class that could not be found.
      assertTrue(e.getMessage(), e.getMessage().contains("com.welderio.NoSuchRelay"));
    }
    // not retried (the client's retries would take minutes)
    assertTrue(System.currentTimeMillis() - start < 20000);
  }

  /** Writes the criteria as the XML file the client reads, and runs it with the relay class. */
  private HareQueryClient.QueryResult query(CriteriaBean criteria, String relayClass)
      throws Exception {
    File file = folder.newFile();
    HareXMLEncoder encoder = new HareXMLEncoder(UTIL.getConfiguration(), file.toURI().toString());
    encoder.toXML(criteria);
    // The configuration is copied, so that the relay class and split sizes set here do not reach
    // the shared cluster configuration.
    Configuration conf = new Configuration(UTIL.getConfiguration());
    conf.set(HareQLConfiguration.RELAYSTATIONVERSION, relayClass);
    // small sizes, so that phase 1 writes several files and V3 merges several chunks
    conf.setInt(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE, 2);
    conf.setInt(HareQLConfiguration.SECONDRESULTBEANSPLITSIZE, 2);
    // The client is given a local path, while the encoder above is given a file URI.
    return new HareQueryClient(conf, TABLE).query(file.getPath());
  }

  /** Each row as one string, its values joined with "|". */
  public static List<String> rows(HareQueryClient.QueryResult result) {
    List<String> rows = new ArrayList<String>();
    for (List<String> row : result.rows) {
      // Null values are written as "null", so empty cells stay visible in the compared strings.
      rows.add(Joiner.on('|').useForNull("null").join(row));
    }
    return rows;
  }

  private static List<String> sorted(HareQueryClient.QueryResult result) {
    List<String> rows = rows(result);
    // Sorting makes comparisons independent of the order in which rows come back.
    Collections.sort(rows);
    return rows;
  }

  private static CriteriaBean criteria(ColumnBean... resultColumns) {
    CriteriaBean criteria = new CriteriaBean();
    TableBean tableBean = new TableBean();
    tableBean.setTableName(TABLE);
    criteria.getTableName().add(tableBean);
    criteria.getResultColumns().addAll(Arrays.asList(resultColumns));
    // Each Hive column maps to one HBase column in family "cf" with its Java type; salary is
    // declared Long, name and dept String.
    Map<String, Map<String, String>> columns = new LinkedHashMap<String, Map<String, String>>();
    columns.put("name", meta("cf:name", String.class.getName()));
    columns.put("dept", meta("cf:dept", String.class.getName()));
    columns.put("salary", meta("cf:salary", Long.class.getName()));
    criteria.getMetaDataType().put(TABLE, columns);
    return criteria;
  }

  public static Map<String, String> meta(String hbaseColumn, String type) {
    Map<String, String> meta = new LinkedHashMap<String, String>();
    meta.put(hbaseColumn, type);
    return meta;
  }

  private static ColumnBean function(String name) {
    // An aggregate column is the function name, its argument salary and the token "TOK_FUNCTION".
    return column(name, "salary", "TOK_FUNCTION");
  }

  public static ColumnBean column(String... names) {
    ColumnBean column = new ColumnBean();
    column.setColumnName(list(names));
    return column;
  }

  /** A list the XML encoder can write (it writes ArrayList, not Arrays.asList). */
  private static List<String> list(String... values) {
    return new ArrayList<String>(Arrays.asList(values));
  }
}
