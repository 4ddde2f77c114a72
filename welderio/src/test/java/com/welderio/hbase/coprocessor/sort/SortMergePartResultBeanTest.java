package com.welderio.hbase.coprocessor.sort;

import static org.junit.Assert.assertEquals;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ORDER BY merge of BaseHiveQLRelayPointV3 without a cluster: sorted split files, written by
 * SortResultBeanFileFormatConvert, merged into one row file.
 */
public class SortMergePartResultBeanTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static CriteriaBean orderBy(String sequence) {
    CriteriaBean criteria = new CriteriaBean();
    ColumnBean column = new ColumnBean();
    column.setColumnName(new ArrayList<String>(Arrays.asList("C", "1")));
    column.setSequence(sequence);
    criteria.getOrderByColumns().add(column);
    return criteria;
  }

  /** A split file of rows [name, SUM] (already in order), as V3 writes it; "name" alone: no number. */
  private String split(CriteriaBean criteria, String... rows) throws Exception {
    Map<String, List<HareCell>> map = new LinkedHashMap<String, List<HareCell>>();
    for (String row : rows) {
      String[] values = row.split("=");
      HareCell name = new ValueCellString();
      name.addValue(values[0]);
      HareCell sum = values.length > 1 ? new SumCell() : new ValueCellNumber();
      if (values.length > 1) {
        sum.addValue(values[1]);
      }
      map.put(values[0], Arrays.asList(name, sum));
    }
    ResultBean bean = new ResultBean();
    bean.setResultMap(map);
    File file = folder.newFile();
    BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    new SortResultBeanFileFormatConvert().resultBeanWriteToFile(writer, criteria, bean);
    writer.close();
    return file.toURI().toString();
  }

  private List<String> merge(CriteriaBean criteria, Integer limit, String... splits)
      throws Exception {
    File out = new File(folder.getRoot(), "merged");
    SortMergePartResultBean merge =
        new SortMergePartResultBean(new Configuration(), criteria, Arrays.asList(splits));
    if (limit != null) {
      merge.setLimit(true);
      merge.setLimitSize(limit);
    }
    merge.mergeSortFile(out.toURI().toString());
    List<String> rows = new ArrayList<String>();
    for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
      rows.add(line.replace('\u0001', '|'));
    }
    return rows;
  }

  @Test
  public void ascendingWithDecimalKeysAndLeftovers() throws Exception {
    CriteriaBean criteria = orderBy("ASC");
    // the second file ends before the first; the third holds one line, the smallest
    assertEquals(Arrays.asList("a|0.5|", "b|2.25|", "c|3|", "d|10|", "e|40.5|", "f|100|", "g|250|"),
        merge(criteria, null, split(criteria, "b=2.25", "d=10", "f=100", "g=250"),
            split(criteria, "c=3", "e=40.5"), split(criteria, "a=0.5")));
  }

  @Test
  public void descendingWithLimit() throws Exception {
    CriteriaBean criteria = orderBy("DESC");
    assertEquals(Arrays.asList("x|4000000010|", "y|600|", "z|450.5|"),
        merge(criteria, 3, split(criteria, "y=600", "w=9"), split(criteria, "x=4000000010"),
            split(criteria, "z=450.5", "v=1")));
  }

  @Test
  public void emptyAndOneLineFiles() throws Exception {
    CriteriaBean criteria = orderBy("ASC");
    assertEquals(Arrays.asList("a|1|", "b|2|"),
        merge(criteria, null, split(criteria), split(criteria, "b=2"), split(criteria, "a=1")));
  }

  @Test
  public void emptyNumbersFirstAscendingLastDescending() throws Exception {
    // as ORDER BY puts them within each split file
    CriteriaBean criteria = orderBy("ASC");
    assertEquals(Arrays.asList("b|null|", "a|1|", "c|3|"),
        merge(criteria, null, split(criteria, "b", "c=3"), split(criteria, "a=1")));
    criteria = orderBy("DESC");
    assertEquals(Arrays.asList("c|3|", "a|1|", "b|null|"),
        merge(criteria, null, split(criteria, "c=3", "b"), split(criteria, "a=1")));
  }
}
