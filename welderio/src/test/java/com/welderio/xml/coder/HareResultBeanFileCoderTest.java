/*
 * Round-trips ResultBean maps of aggregate cells through files written by
 * HareResultBeanFileEncoder and read by HareResultBeanFileDecoder, and checks how cells read from
 * two region files merge. The cell helper feeds raw values into any HareCell. values renders each
 * cell as its class name and extracted value, so one list comparison checks the type and the
 * result at every position. Encoder and decoder take the same folder and file path, and the files
 * are named region1-1, region2-1 and region1-2.
 */
package com.welderio.xml.coder;

import static org.junit.Assert.assertEquals;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The phase 1 result files: HareResultBeanFileEncoder writes, HareResultBeanFileDecoder reads. */
public class HareResultBeanFileCoderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Values go in one by one through addValue; the same cell is returned so it can be built inline.
   */
  private static HareCell cell(HareCell cell, String... values) {
    for (String value : values) {
      cell.addValue(value);
    }
    return cell;
  }

  private static List<String> values(List<HareCell> cells) {
    List<String> values = new ArrayList<String>();
    for (HareCell cell : cells) {
      // extractValue yields the aggregate; a DistinctCell's is null, and its members come from
      // extractValues instead.
      values.add(cell.getClass().getSimpleName() + "=" + cell.extractValue());
    }
    return values;
  }

  @Test
  public void roundTrip() throws Exception {
    Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
    // Expected for eng: sum 100 + 2.5 = 102.5, count of two values 2, average (1 + 2) / 2 = 1.50
    // with two decimals, min 2000000000, max of -5 and -7 is -5, and distinct of x, y, x is x, y.
    rows.put("eng", Arrays.asList(cell(new ValueCellString(), "eng"), cell(new SumCell(), "100", "2.5"),
        cell(new CountCell(), "a", "b"), cell(new AvgCell(), "1", "2"),
        cell(new MinCell(), "2000000000", "2000000010"), cell(new MaxCell(), "-5", "-7"),
        cell(new DistinctCell(), "x", "y", "x"), cell(new ValueCellNumber(), "42")));
    // empty MIN, MAX and DISTINCT cells (no value), a value with a comma and an empty last value
    rows.put("hr", Arrays.asList(cell(new ValueCellString(), "h,r"), cell(new SumCell(), "-1"),
        cell(new CountCell()), cell(new AvgCell(), "3"), cell(new MinCell()), cell(new MaxCell()),
        cell(new DistinctCell()), cell(new ValueCellNumber(), "")));
    ResultBean bean = new ResultBean();
    bean.setResultMap(rows);

    String dir = folder.getRoot().toURI().toString();
    Configuration conf = new Configuration();
    new HareResultBeanFileEncoder(conf, dir, dir + "/region1-1").toXML(bean);
    // fromXML returns Object, hence the cast.
    ResultBean read = (ResultBean) new HareResultBeanFileDecoder(conf, dir, dir + "/region1-1").fromXML();

    assertEquals(2, read.getResultMap().size());
    assertEquals(Arrays.asList("ValueCellString=eng", "SumCell=102.5", "CountCell=2", "AvgCell=1.50",
        "MinCell=2000000000", "MaxCell=-5", "DistinctCell=null", "ValueCellNumber=42"),
        values(read.getResultMap().get("eng")));
    assertEquals(Arrays.asList("x", "y"), read.getResultMap().get("eng").get(6).extractValues());
    // For hr: h,r keeps its comma, a count of no values is 0, the average of 3 reads 3.00, empty
    // min and max give null, and the empty number reads back as empty text.
    assertEquals(Arrays.asList("ValueCellString=h,r", "SumCell=-1", "CountCell=0", "AvgCell=3.00",
        "MinCell=null", "MaxCell=null", "DistinctCell=null", "ValueCellNumber="),
        values(read.getResultMap().get("hr")));
    assertEquals(Arrays.asList(), read.getResultMap().get("hr").get(6).extractValues());

    // a second region's file in the same folder merges cell by cell
    Map<String, List<HareCell>> second = new LinkedHashMap<String, List<HareCell>>();
    second.put("eng", Arrays.asList(cell(new ValueCellString(), "eng"), cell(new SumCell(), "1"),
        cell(new CountCell(), "c"), cell(new AvgCell(), "6"), cell(new MinCell(), "3"),
        cell(new MaxCell(), "8"), cell(new DistinctCell(), "y", "w"), cell(new ValueCellNumber(), "42")));
    bean.setResultMap(second);
    // The same bean, now holding the second map, is written to region2-1.
    new HareResultBeanFileEncoder(conf, dir, dir + "/region2-1").toXML(bean);
    List<HareCell> merged = read.getResultMap().get("eng");
    List<HareCell> other = ((ResultBean) new HareResultBeanFileDecoder(conf, dir, dir + "/region2-1")
        .fromXML()).getResultMap().get("eng");
    // Merging is by position, so both rows must hold the same cell types in the same order.
    for (int i = 0; i < merged.size(); i++) {
      merged.get(i).mergeCell(other.get(i));
    }
    // Trace: sum 102.5 + 1 = 103.5, count 2 + 1 = 3, min of 2000000000 and 3 is 3, max of -5 and 8
    // is 8. The average 3.00 is (1 + 2 + 6) / 3, not the mean of 1.50 and 6 (3.75), so merging
    // combines the underlying values rather than the two averages.
    assertEquals(Arrays.asList("ValueCellString=eng", "SumCell=103.5", "CountCell=3", "AvgCell=3.00",
        "MinCell=3", "MaxCell=8", "DistinctCell=null", "ValueCellNumber=42"), values(merged));
    // Distinct members {x, y} and {y, w} merge into one sorted set: w, x, y.
    assertEquals(Arrays.asList("w", "x", "y"), merged.get(6).extractValues());
  }

  @Test
  public void reusedEncoderWritesOnlyItsLastBean() throws Exception {
    String dir = folder.getRoot().toURI().toString();
    Configuration conf = new Configuration();
    Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
    rows.put("a", Arrays.asList(cell(new ValueCellString(), "x")));
    ResultBean bean = new ResultBean();
    bean.setResultMap(rows);
    HareResultBeanFileEncoder encoder = new HareResultBeanFileEncoder(conf, dir, dir + "/region1-1");
    encoder.toXML(bean);

    // a row whose only cell is empty keeps that cell
    Map<String, List<HareCell>> second = new LinkedHashMap<String, List<HareCell>>();
    second.put("b", Arrays.asList(cell(new ValueCellString(), "")));
    bean.setResultMap(second);
    // setFilePath points the same encoder at a new file; the read shows only b, so row a from the
    // first bean does not carry into it.
    encoder.setFilePath(dir + "/region1-2");
    encoder.toXML(bean);
    ResultBean read = (ResultBean) new HareResultBeanFileDecoder(conf, dir, dir + "/region1-2").fromXML();
    assertEquals(Arrays.asList("b"), new ArrayList<String>(read.getResultMap().keySet()));
    assertEquals(Arrays.asList("ValueCellString="), values(read.getResultMap().get("b")));

    // a bean without a result map writes no rows
    String empty = folder.newFolder().toURI().toString();
    new HareResultBeanFileEncoder(conf, empty, empty + "/region1-1").toXML(new ResultBean());
    // A bean without a result map reads back with an empty map, not a null one.
    assertEquals(0, ((ResultBean) new HareResultBeanFileDecoder(conf, empty, empty + "/region1-1").fromXML())
        .getResultMap().size());
  }
}
