/*
 * Writes the current result bean out of the region as paged files: operation() bumps a page
 * counter, builds a path prefix from the temp directory and the region name, splits the result map
 * into pages with splitResultBean and encodes each page to its own file using the region's
 * Configuration. Every written file name is appended to one list, which also becomes tempFiles, so
 * repeated calls keep growing the same list. Set the temp directory and page size before calling
 * operation().
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.AbstractEncoder;
import com.welderio.xml.coder.HareResultBeanFileEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the result bean as line files (HareResultBeanFileEncoder; HareResultBeanFileDecoder reads
 * them) under the temp directory, one file per page of at most resultBeanDataSize rows.
 */
public class FileSinkComposite extends AbstractComposite {

  private static final Logger logger = LoggerFactory.getLogger(FileSinkComposite.class);

  /**
   * Rows per file; splitResultBean replaces 0 with 100000.
   */
  private int resultBeanDataSize = 50000;

  private List<String> tempFiles;

  private String tempDirectoryName = "";

  /**
   * Counts operation() calls and becomes part of each file name, so a later call writes new names
   * rather than reusing those of page 1.
   */
  private int filePage = 0;

  private List<String> regionFileNames = new ArrayList<String>();

  public FileSinkComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean,
      ResultBean resultBean, Scan scan) {
    super(environment, criteriaBean, resultBean, scan);
  }

  @Override
  public void operation() {
    logger.info("write hdfs file operation");
    // Incremented before the null check, so a call with no result bean still uses up a page
    // number.
    filePage++;
    Configuration config = environment.getConfiguration();

    if (resultBean != null) {
      String regionName = Bytes.toString(environment.getRegion().getRegionInfo().getRegionName());
      // Commas and dots are stripped from the region name, e.g. "t1,,123.abc." becomes "t1123abc",
      // before it is joined under the temp directory.
      regionName = regionName.replace(",", "");
      regionName = regionName.replace(".", "");


      regionName = getTempDirectoryName() + "/" + regionName;
      logger.info("Result Bean XML file path is:" + regionName);
      try {

        List<ResultBean> splitResultBeans = splitResultBean(resultBean);
        int count = 1;
        for (ResultBean splitResultBean : splitResultBeans) {
          AbstractEncoder xml = new HareResultBeanFileEncoder();
          // Names follow prefix + page + "-" + split index, e.g. the second split of the first
          // call is <dir>/<region>1-2.
          String regionFileName = regionName + filePage + "-" + count;
          xml.setConfig(config);
          xml.setHdfsPath(getTempDirectoryName());
          xml.setFilePath(regionFileName);
          xml.toXML(splitResultBean);

          regionFileNames.add(regionFileName);
          count++;
        }
        setTempFiles(regionFileNames);

      } catch (Exception e) {
        // Any failure from splitting or encoding is rethrown unchecked, so the remaining splits
        // are not written.
        throw new RuntimeException(e);
      }
    }
  }

  public List<String> getTempFiles() {
    return tempFiles;
  }

  public void setTempFiles(List<String> tempFiles) {
    this.tempFiles = tempFiles;
  }

  public String getTempDirectoryName() {
    return tempDirectoryName;
  }

  public void setTempDirectoryName(String tempDirectoryName) {
    this.tempDirectoryName = tempDirectoryName;
  }

  public int getResultBeanDataSize() {
    return resultBeanDataSize;
  }

  public void setResultBeanDataSize(int resultBeanDataSize) {
    this.resultBeanDataSize = resultBeanDataSize;
  }

  /**
   * Cuts the result map into pages of at most resultBeanDataSize entries in the map's iteration
   * order, sharing the same head list and cell lists: 120000 rows with size 50000 give ceil(2.4) =
   * 3 pages of 50000, 50000 and 20000. A null result map gives an empty list, and an empty map
   * gives zero pages.
   */
  protected List<ResultBean> splitResultBean(ResultBean resultBean) {

    List<ResultBean> splitResultBeanResults = new ArrayList<ResultBean>();
    List<ColumnBean> resultHeads = resultBean.getResultHeads();
    Map<String, List<HareCell>> resultDataMaps = resultBean.getResultMap();
    if (resultDataMaps != null) {
      Set<Map.Entry<String, List<HareCell>>> resultDataSets = resultDataMaps.entrySet();
      Iterator<Map.Entry<String, List<HareCell>>> resultDataIterator = resultDataSets.iterator();

      // Split result and make a new ResultBean per page.
      if (resultBeanDataSize == 0)
        resultBeanDataSize = 100000;

      // Calculate how many pages the result set will have.
      int pageSize = (int) Math.ceil((float) resultDataMaps.size() / (float) resultBeanDataSize);
      for (int i = 1; i <= pageSize; i++) {
        ResultBean splitResultBeanResult = new ResultBean();
        Map<String, List<HareCell>> splitResultDataMaps = new LinkedHashMap<String, List<HareCell>>();
        // Entries are taken only while the iterator has more, so the last page holds just the
        // remainder.
        for (int j = 1; j <= resultBeanDataSize; j++) {
          if (resultDataIterator.hasNext()) {
            Map.Entry<String, List<HareCell>> dataEntry = resultDataIterator.next();
            splitResultDataMaps.put(dataEntry.getKey(), dataEntry.getValue());
          }
        }
        // Set to ResultBean
        splitResultBeanResult.setResultHeads(resultHeads);
        splitResultBeanResult.setResultMap(splitResultDataMaps);
        splitResultBeanResults.add(splitResultBeanResult);
      }
    }
    return splitResultBeanResults;
  }
}
