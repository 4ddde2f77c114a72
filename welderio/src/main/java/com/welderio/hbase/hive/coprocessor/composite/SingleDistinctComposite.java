/*
 * Scans a region, or fetches the rows listed by an index lookup, and groups each row that passes
 * the query filter under a key made of its selected column values. Each key maps to one
 * aggregating cell per selected column, so duplicate keys collapse into one entry. logicOperator
 * builds the keys and feeds the cells, and flushResultBean hands a sorted copy of the map to an
 * output composite. A flush happens whenever the map reaches resultBeanDataSize entries, and once
 * more after the last row. With an RPC listener set, each flush goes to a new RPCOutputComposite
 * that sends the data from its own thread.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;
import com.welderio.hbase.hive.coprocessor.arithmetic.ArithmeticDriver;
import com.welderio.hbase.hive.coprocessor.cell.CellSelector;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SingleDistinctComposite} is to execute single distinct operations. 
 * In this composite, the data in each row will be selected from HBase according to the restriction 
 * in the sql statement. In this composite, the top 50000 rows of data will be collected at first 
 * and then these data will be delivered to the output composite. The output composite can either
 * transfer the data block to Hive or send the data to the HBase client.
 *
 */
public class SingleDistinctComposite extends AbstractComposite {

  private static final Logger logger = LoggerFactory.getLogger(SingleDistinctComposite.class);

  /**
   * Flush threshold: logicOperator flushes when the map size is a positive multiple of this value.
   * Because it is used as a divisor, it must not be zero.
   */
  private int resultBeanDataSize = 50000;
  /**
   * Receives the flushed data when no RPC listener is set; otherwise it is not used for output.
   */
  private AbstractComposite outResult;
  private DataCompositeHelper compositeHelper;
  /**
   * When non-null, every flush goes through a new RPCOutputComposite, which reports its thread to
   * this listener.
   */
  private RpcThreadListener rpcThreadListener;
  /**
   * Address and port are only set through the setters. They are passed to each RPCOutputComposite
   * built in flushResultBean.
   */
  private String dataDeliverServiceAddress;
  private String dataDeliverServicePort;
  
  /**
   * Instantiates a new single distinct composite.
   *
   * @param outResult the output composite
   * @param environment the HBase environment
   * @param criteriaBean the criteria bean
   * @param resultBean the result bean
   * @param funBeans the function beans
   * @param scan the HBase scan object
   */
  public SingleDistinctComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean, ResultBean resultBean,
      ColumnFunctionUsageBean[] funBeans, Scan scan) {
    super(environment, criteriaBean, resultBean, funBeans, scan);
    this.outResult = outResult;
    // The helper is built from this.funBeans after super has stored it, so both hold the same
    // array.
    this.compositeHelper = new DataCompositeHelper(this.funBeans);
  }

  /**
   * Instantiates a new single distinct composite.
   *
   * @param outResult the output composite
   * @param environment the HBase environment
   * @param criteriaBean the criteria bean
   * @param resultBean the result bean
   * @param funBeans the function beans
   * @param scan the HBase scan object
   * @param rpcThreadListener the rpc thread listener
   */
  public SingleDistinctComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean, ResultBean resultBean,
      ColumnFunctionUsageBean[] funBeans, Scan scan, RpcThreadListener rpcThreadListener) {
    // Builds everything through the other constructor, then turns on the RPC output path.
    this(outResult, environment, criteriaBean, resultBean, funBeans, scan);
    this.rpcThreadListener = rpcThreadListener;
  }

  @Override
  public void operation() {
    logger.info("Single Distinct Composite started");

    RegionScanner scanner = null;
    try {

      RegionCoprocessorEnvironment environment = this.environment;
      // The scanner is opened on both paths and closed in finally, even when only the index path
      // reads rows.
      scanner = environment.getRegion().getScanner(this.scan);
      boolean done = false;
      Map<String, List<HareCell>> resultMap = new HashMap<String, List<HareCell>>();
      List<Cell> curVals = new ArrayList<Cell>();
      HareDataType hareDataType = new HareDataType();
      // Only the first table of the query is used. Its metadata maps each Hive column to its HBase
      // columns and their types.
      String tableName = criteriaBean.getTableName().get(0).getTableName();
      Map<String, Map<String, String>> columnMetaDataType = criteriaBean.getMetaDataType().get(tableName);
      int count = 0;
      List<String> cellTypes = new ArrayList<String>();
      // cellTypes is read by position in step with funBeans when a key's aggregating cells are
      // created.
      compositeHelper.createCellTypesWithoutDistinctValid(cellTypes);
      // Used only for its row test, isFilterValue, so it needs no result bean.
      FilterComposite filterComposite = new FilterComposite(environment, criteriaBean, null, scan);
      OperatorTokenBean tokensBean = new OperatorTokenBean(ResolveSymbolConstant.getRelationalToken(), ResolveSymbolConstant.getLogicalToken(),
          ResolveSymbolConstant.getOperatorToken());

      boolean isIndexTable = criteriaBean.getIsIndexTable();
      if (isIndexTable) {
        Map<String, List<String>> indexMap = criteriaBean.getIndexResultMap();
        List<String> rowkeys = new ArrayList<String>();
        Get get = null;
        // Row keys from the index lookup are grouped by region start key, so this region reads
        // only its own rows. A region with no entry reads nothing.
        rowkeys = indexMap.get(Bytes.toString(environment.getRegion().getRegionInfo().getStartKey()));
        if (rowkeys != null) {
          for (String rowkey : rowkeys) {
            get = new Get(Bytes.toBytes(rowkey));
            Result result = environment.getRegion().get(get);
            curVals.clear();
            // listCells gives null for a Get that found no row. curVals then stays empty, so
            // logicOperator always receives a list; the fixed-size list listCells gives is copied.
            if (result.listCells() != null) {
              curVals.addAll(result.listCells());
            }
            this.logicOperator(resultMap, curVals, tokensBean, filterComposite, columnMetaDataType, hareDataType, cellTypes);
            // Logs progress once every 100000 rows, starting with the first row.
            if (count % 100000 == 0) {
              logger.info("Result Count:" + count);
            }
            count++;

          }
        }
      } else {
        // scanner.next fills curVals with one row and returns whether more rows follow. The row
        // from the call that returns false is still processed before the loop ends.
        do {
          curVals.clear();
          done = scanner.next(curVals);
          this.logicOperator(resultMap, curVals, tokensBean, filterComposite, columnMetaDataType, hareDataType, cellTypes);
          if (count % 100000 == 0) {
            logger.info("Result Count:" + count);
          }
          count++;
        } while (done);
      }

      // Sends whatever is left below the threshold, even an empty map. The copy keeps the
      // handed-over map apart from the clear that follows.
      this.flushResultBean(new HashMap<String, List<HareCell>>(resultMap));
      resultMap.clear();

    } catch (Exception e) {
      logger.error("Error description", e);
      // Scan and flush failures are rethrown unchecked, so operation() keeps its signature.
      throw new RuntimeException(e);
    } finally {

      // Close the scanner
      try {
        if (scanner != null) {
          scanner.close();
        }
      } catch (IOException e) {
        logger.error("Error description", e);
        throw new RuntimeException(e);
      }
    }

    logger.info("Single Distinct Composite finish");
  }

  public int getResultBeanDataSize() {
    return resultBeanDataSize;
  }

  public void setResultBeanDataSize(int resultBeanDataSize) {
    this.resultBeanDataSize = resultBeanDataSize;
  }

  private void flushResultBean(Map<String, List<HareCell>> resultMap) {
    try {
      // TreeMap orders the group keys as strings, so each block goes out sorted. For example,
      // "b,1" comes before "c,0".
      Map<String, List<HareCell>> sortedMap = new TreeMap<String, List<HareCell>>(resultMap);
      ResultBean splitHashMapResultBean = new ResultBean();
      splitHashMapResultBean.setResultHeads(criteriaBean.getResultColumns());
      splitHashMapResultBean.setResultMap(sortedMap);
      Class.forName(this.outResult.getClass().getName());
      AbstractComposite outResult = null;
      // Without a listener, the configured output composite is reused for every flush. With a
      // listener, a fresh RPCOutputComposite is built per block, and its operation() returns once
      // its sending thread starts.
      if (rpcThreadListener == null) {
        outResult = this.outResult;
      } else {
        outResult = new RPCOutputComposite(environment, criteriaBean, dataDeliverServiceAddress, dataDeliverServicePort, splitHashMapResultBean, scan, rpcThreadListener);
      }

      outResult.setResultBean(splitHashMapResultBean);
      outResult.operation();
    } catch (Exception e) {
      logger.error("Exception:", e);
      throw new RuntimeException(e);
    }
  }

  public void setDataDeliverServiceAddress(String dataDeliverServiceAddress) {
    this.dataDeliverServiceAddress = dataDeliverServiceAddress;
  }

  public void setDataDeliverServicePort(String dataDeliverServicePort) {
    this.dataDeliverServicePort = dataDeliverServicePort;
  }

  private Map<String, List<HareCell>> logicOperator(Map<String, List<HareCell>> resultMap, List<Cell> curVals, OperatorTokenBean tokensBean,
      FilterComposite filterComposite, Map<String, Map<String, String>> columnMetaDataType, HareDataType hareDataType, List<String> cellTypes) {
    // The filter is evaluated before the empty-row check, so it also runs on an empty row.
    boolean filterResult = filterComposite.isFilterValue(curVals, tokensBean);
    if (curVals.size() > 0) {
      if (filterResult) {
        for (int idx = 0; idx < funBeans.length; idx++) {

          String columnName = funBeans[idx].getColumnName();

          // The key is the same for every idx in a row, because the inner loop walks all funBeans.
          // For columns name and age with values bob and 30, it becomes "bob,30," and then
          // "bob,30".
          String combinColumns = "";
          boolean isMathColumn = false;
          boolean isCombinationColumn = false;
          for (int i = 0; i < this.funBeans.length; i++) {

            String tempColumnName = this.funBeans[i].getColumnName();
            isMathColumn = this.funBeans[i].isMathColumn();
            isCombinationColumn = this.funBeans[i].isCombinationColumn();
            if (isMathColumn) {
              String result = null;
              try {
                // A value that does not parse as a number puts the text "null" into the key.
                result = new ArithmeticDriver(tempColumnName, curVals, columnMetaDataType).calculate();
              } catch (NumberFormatException ne) {
                result = "null";
              }
              combinColumns += result + ",";

            } else if (isCombinationColumn) {
              HareCell cell = CellSelector.getCombinInstance(this.funBeans[i], columnMetaDataType);
              cell.addValues(curVals);
              combinColumns += cell.extractValue() + ",";
            } else if ((tempColumnName.substring(0, 1).equals("'"))) {
              combinColumns += tempColumnName + ",";
            } else {

              Map<String, String> hbaseInfo = columnMetaDataType.get(tempColumnName);
              String tempHBaseColumnName = tempColumnName;
              // A Hive column with metadata is read through its first HBase column. Without
              // metadata, the name itself is used and read as a String.
              if (hbaseInfo != null) {
                tempHBaseColumnName = new ArrayList<String>(hbaseInfo.keySet()).get(0);
              } else {
                hbaseInfo = new HashMap<String, String>();
                hbaseInfo.put(tempHBaseColumnName, String.class.getName());
              }
              String tempColumn = this.funBeans[i].getColumnName();
              // A name that already contains ":" is taken as an HBase column and kept as it is.
              if (tempColumn.indexOf(":") == -1) {
                tempColumn = tempHBaseColumnName;
              }
              for (Cell curVal : curVals) {
                // ":key" matches any cell and reads the row key. Any other name must equal the
                // cell's family:qualifier.
                if (tempColumn.equals(":key") || tempColumn.equals(Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier()))) {
                  String cellDataType = hbaseInfo.get(tempColumn);
                  byte[] columnCurValue = null;
                  if (tempColumn.equals(":key")) {
                    columnCurValue = curVal.getRow();
                  } else {
                    columnCurValue = curVal.getValue();
                  }
                  String cellValue = hareDataType.toString(cellDataType, columnCurValue);
                  combinColumns += cellValue + ",";
                  // ":key" matches every cell of the row, so the row key goes into the key once.
                  if (tempColumn.equals(":key")) {
                    break;
                  }
                }
              }

            }
          }
          // A row with no value for any of these columns yields an empty key and adds nothing.
          if (combinColumns.equals("")) {
            continue;
          }
          // Strips the trailing comma left by the last value.
          combinColumns = combinColumns.substring(0, combinColumns.length() - 1);

          // Arithmetic columns are aggregated by the helper under the same key.
          if (compositeHelper.isArithmeticColumn(this.funBeans[idx])) {
            compositeHelper.doArithmeticColumn(this.funBeans[idx], curVals, resultMap, cellTypes, columnMetaDataType, combinColumns, columnName, idx);
          } else {
            // A key that starts with a quote adds the whole key to the idx cell instead of a
            // column value.
            if (combinColumns.substring(0, 1).equals("'")) {
              List<HareCell> cellList;
              if (resultMap.get(combinColumns) != null) {
                cellList = resultMap.get(combinColumns);
              } else {
                // The first time a key appears, it gets one aggregating cell per funBean, whose
                // type is taken from cellTypes at the same position.
                cellList = new ArrayList<HareCell>(funBeans.length);
                for (int i = 0; i < funBeans.length; i++) {
                  cellList.add(CellSelector.getInstance(cellTypes.get(i)));
                }
                resultMap.put(combinColumns, cellList);
              }
              cellList.get(idx).addValue(combinColumns);

            } else {

              for (Cell curVal : curVals) {

                // A column without metadata is read as a String under its own name, as in the key above.
                Map<String, String> hbaseInfo = columnMetaDataType.get(columnName);
                if (hbaseInfo == null) {
                  hbaseInfo = new HashMap<String, String>();
                  hbaseInfo.put(columnName, String.class.getName());
                }
                // Only the first HBase column mapped to this Hive column is matched against the
                // row's cells.
                String tempHBaseColumnName = new ArrayList<String>(hbaseInfo.keySet()).get(0);
                if ((tempHBaseColumnName.equals(":key"))
                    || (tempHBaseColumnName.equals(Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier())))) {
                  List<HareCell> cellList;
                  if (resultMap.get(combinColumns) != null) {
                    cellList = resultMap.get(combinColumns);
                  } else {
                    cellList = new ArrayList<HareCell>(funBeans.length);
                    for (int i = 0; i < funBeans.length; i++) {
                      cellList.add(CellSelector.getInstance(cellTypes.get(i)));
                    }
                    resultMap.put(combinColumns, cellList);
                  }

                  String columnMetaDataTypeKey = "";

                  byte[] columnCurValue = null;
                  if (tempHBaseColumnName.equals(":key")) {
                    columnMetaDataTypeKey = ":key";
                    columnCurValue = curVal.getRow();
                  } else if (tempHBaseColumnName.equals(Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier()))) {
                    columnMetaDataTypeKey = Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier());
                    columnCurValue = curVal.getValue();
                  }
                  // The type is looked up by HBase column name and then used to turn the raw bytes
                  // into text before they are aggregated.
                  String cellDataType = hbaseInfo.get(columnMetaDataTypeKey);
                  String cellValue = hareDataType.toString(cellDataType, columnCurValue);
                  cellList.get(idx).addValue(cellValue);
                }
              }
            }

          }

        }
      }
    }
    // Checked after every row. With the default of 50000, the map is sent and emptied each time it
    // reaches 50000 keys. Because the map is cleared, a key seen again later starts new cells in
    // the next block.
    if (resultMap.size() % this.resultBeanDataSize == 0 && resultMap.size() > 0) {
      this.flushResultBean(new HashMap<String, List<HareCell>>(resultMap));
      resultMap.clear();
    }

    return resultMap;
  }
}
