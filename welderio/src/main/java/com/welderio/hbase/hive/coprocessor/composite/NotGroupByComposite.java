/*
 * Runs a non-grouped query inside one HBase region, reading rows through a scanner or, for an
 * index table, by a Get on each row key listed under this region's start key. Each row that
 * FilterComposite accepts becomes one entry keyed by its row key, with one cell-list slot per
 * function bean. Each slot is filled with the row's typed column values, a literal, or an
 * arithmetic result. When any function bean names a function other than the two none strategies,
 * every row shares the single key rowkey_Aggregation instead. The entry map is flushed, sorted by
 * key, to the output composite whenever its size reaches a multiple of resultBeanDataSize, and
 * once more after the last row.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;
import com.welderio.hbase.hive.coprocessor.cell.CellSelector;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * <h1>NotGroupByComposite</h1> class process the HBase coprocessor for not
 * group by operation.
 * 
 */
public class NotGroupByComposite extends AbstractComposite {
	private static final Logger logger = LoggerFactory.getLogger(NotGroupByComposite.class);
	/**
	 * Entry count that triggers a mid-scan flush. When aggregating, the map holds one entry, so
	 * only the final flush runs unless this is set to 1.
	 */
	private int resultBeanDataSize = 50000;
	private DataCompositeHelper compositeHelper;
	private AbstractComposite outResult;
	/**
	 * When set, each flush builds an RPCOutputComposite instead of using outResult.
	 */
	private RpcThreadListener rpcThreadListener;
	/**
	 * Read by flushResultBean when a listener is set, so set it and the port before operation.
	 */
	private String dataDeliverServiceAddress;
	private String dataDeliverServicePort;

	/**
	 * Constructor method
	 *
	 * @param outResult
	 * @param environment
	 * @param criteriaBean
	 * @param resultBean
	 * @param funBeans
	 * @param scan
	 */
	public NotGroupByComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment,
			CriteriaBean criteriaBean, ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan) {

		super(environment, criteriaBean, resultBean, funBeans, scan);
		this.outResult = outResult;
		// The helper shares this.funBeans, so its slot idx matches the idx-th function bean.
		this.compositeHelper = new DataCompositeHelper(this.funBeans);
	}

	/**
	 * Constructor method
	 *
	 * @param outResult
	 * @param environment
	 * @param criteriaBean
	 * @param resultBean
	 * @param funBeans
	 * @param scan
	 * @param rpcThreadListener
	 */
	public NotGroupByComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment,
			CriteriaBean criteriaBean, ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan,
			RpcThreadListener rpcThreadListener) {

		this(outResult, environment, criteriaBean, resultBean, funBeans, scan);
		// Only this constructor sets the listener, which switches every flush to RPC output.
		this.rpcThreadListener = rpcThreadListener;
	}

	/**
	 * not group by operation process
	 */
	@Override
	public void operation() {
		logger.info("operation NotGroupBy started.");

		RegionScanner scanner = null;
		try {
			scanner = environment.getRegion().getScanner(scan);

			boolean done = false;

			Map<String, List<HareCell>> resultMap = new HashMap<String, List<HareCell>>();
			List<Cell> curVals = new ArrayList<Cell>();

			boolean funFlag = false;
			String tableName = criteriaBean.getTableName().get(0).getTableName();
			// Only the first table of the criteria is read. Its metadata maps column names to a
			// map whose first key is the HBase column to read.
			Map<String, Map<String, String>> columnMetaDataType = criteriaBean.getMetaDataType().get(tableName);
			HareDataType hareDataTypeConvert = new HareDataType();
			int count = 0;

			// funFlag becomes true if any bean's first function name is neither none-strategy
			// constant. Beans with no function name leave it unchanged, so a plain select keeps
			// one entry per row.
			for (int i = 0; i < funBeans.length; i++) {
				if (funBeans[i].getFunctionName().size() > 0) {
					logger.debug("GETFUNCTIONNAME:" + funBeans[i].getFunctionName().get(0).toString());
					List<String> notFunctionName = Arrays.asList(CellSelector.STRATEGY_NONE_STRING,
							CellSelector.STRATEGY_NONE_NUMBER);

					if (!notFunctionName.contains(funBeans[i].getFunctionName().get(0).toString())) {
						funFlag = true;
					}
				}

			}
			List<String> cellTypes = new ArrayList<String>();
			compositeHelper.createCellTypes(cellTypes);

			// Built once with no result bean and reused for every row's filter check.
			FilterComposite filterComposite = new FilterComposite(this.environment, this.criteriaBean, null, this.scan);
			OperatorTokenBean tokensBean = new OperatorTokenBean(ResolveSymbolConstant.getRelationalToken(),
					ResolveSymbolConstant.getLogicalToken(), ResolveSymbolConstant.getOperatorToken());
			// index table: fetch the rows listed for this region instead of scanning
			boolean isIndexTable = criteriaBean.getIsIndexTable();
			if (isIndexTable == true) {
				Map<String, List<String>> indexMap = criteriaBean.getIndexResultMap();
				List<String> rowkeys = new ArrayList<String>();
				Get get = null;
				// A region with no entry under its start key reads nothing, but the final flush
				// below still runs.
				rowkeys = indexMap.get(Bytes.toString(environment.getRegion().getRegionInfo().getStartKey()));
				if (rowkeys != null) {
					for (String rowkey : rowkeys) {
						get = new Get(Bytes.toBytes(rowkey));
						Result result = environment.getRegion().get(get);
						// listCells gives null for a Result with no cells; the empty list still
						// reaches the flush check.
						curVals = result.listCells();
						if (curVals == null) {
							curVals = new ArrayList<Cell>();
						}
						resultMap = this.logicOperation(resultMap, curVals, tokensBean, filterComposite,
								columnMetaDataType, funFlag, cellTypes, hareDataTypeConvert);
						// count is tested before it is incremented, so logs appear at 0 and then
						// every 100000 rows.
						if (count % 100000 == 0) {
							logger.info("Result Count:" + count);
						}
						count++;
					}
				}
			} else {
				// next appends one row and returns whether more follow, so curVals is cleared
				// first and the row returned with false is still processed.
				do {
					curVals.clear();
					done = scanner.next(curVals);
					resultMap = this.logicOperation(resultMap, curVals, tokensBean, filterComposite, columnMetaDataType,
							funFlag, cellTypes, hareDataTypeConvert);
					if (count % 100000 == 0) {
						logger.info("Result Count:" + count);
					}
					count++;
				} while (done);
			}

			// Runs even when nothing matched, so the output always runs at least once.
			flushResultBean(new HashMap<String, List<HareCell>>(resultMap));

			resultMap.clear();
		} catch (Exception e) {
			logger.error("Error description", e);
			throw new RuntimeException(e);
		} finally {
			// The scanner is opened on both paths, so it is closed here even after index Gets.
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (IOException e) {
				logger.error("Error description", e);
				throw new RuntimeException(e);
			}
		}

		logger.info("operation finished.");
	}

	/**
	 * flushes result bean
	 *
	 * @param resultMap
	 *            (not group by resultMap data)
	 */
	@SuppressWarnings("unchecked")
	private void flushResultBean(Map<String, List<HareCell>> resultMap) {
		try {
			// TreeMap orders entries by row key compared as strings; an aggregated batch has the
			// single key rowkey_Aggregation.
			Map<String, List<HareCell>> sortedMap = new TreeMap<String, List<HareCell>>(resultMap);
			ResultBean splitHashMapResultBean = new ResultBean();

			splitHashMapResultBean.setResultHeads(criteriaBean.getResultColumns());
			splitHashMapResultBean.setResultMap(sortedMap);
			Class.forName(this.outResult.getClass().getName());

			AbstractComposite outResult = null;
			// Without a listener every batch goes to the same outResult. With one, each batch gets
			// a new RPC output using the stored address and port.
			if (this.rpcThreadListener == null) {
				outResult = this.outResult;
			} else {
				outResult = new RPCOutputComposite(this.environment, this.criteriaBean, dataDeliverServiceAddress,
						dataDeliverServicePort, splitHashMapResultBean, this.scan, this.rpcThreadListener);
			}

			outResult.setResultBean(splitHashMapResultBean);
			outResult.operation();
			return;
		} catch (Exception e) {
			logger.error("Exception:", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 *
	 * @return resultBean data size.
	 */
	public int getResultBeanDataSize() {
		return resultBeanDataSize;
	}

	/**
	 *
	 * @param resultBeanDataSize
	 *            (size of resultBeanDataSize)
	 */
	public void setResultBeanDataSize(int resultBeanDataSize) {
		this.resultBeanDataSize = resultBeanDataSize;
	}

	/**
	 *
	 * @param dataDeliverServiceAddress
	 *            (data Deliver Service Address)
	 */
	public void setDataDeliverServiceAddress(String dataDeliverServiceAddress) {
		this.dataDeliverServiceAddress = dataDeliverServiceAddress;
	}

	/**
	 *
	 * @param dataDeliverServicePort
	 *            (data Deliver Service Port)
	 */
	public void setDataDeliverServicePort(String dataDeliverServicePort) {
		this.dataDeliverServicePort = dataDeliverServicePort;
	}

	/**
	 * @param resultMap
	 *            Filtered ResultMap (output result)
	 * @param curVals
	 *            (filter up to the input list)
	 * @param tokensBean
	 *            (logical operation marks the list of bean)
	 * @param filterComposite
	 *            (complex operator of the upper-layer classes)
	 * @param isAggregation
	 *            Aggregated special circumstances
	 * @param columnMetaDataType
	 *            data meta-type
	 * @param hareDataTypeConvert
	 *            (extract the data to the specified data type)
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<HareCell>> logicOperation(Map<String, List<HareCell>> resultMap, List<Cell> curVals,
			OperatorTokenBean tokensBean, FilterComposite filterComposite,
			Map<String, Map<String, String>> columnMetaDataType, boolean isAggregation, List<String> cellTypes,
			HareDataType hareDataTypeConvert) {
		// The filter runs before the size check, so it also sees the empty last batch.
		boolean filterResult = filterComposite.isFilterValue(curVals, tokensBean);
		if (curVals.size() > 0 && filterResult == true) {
			List<HareCell> cellList;
			String rowkey = null;

			// Each bean writes only slot idx of the entry's cell list.
			for (int idx = 0; idx < funBeans.length; idx++) {
				boolean rowkeycount = false;
				String hiveColumnName = funBeans[idx].getColumnName();
				String hbaseColumnName = "";
				String columnFamilyAndQualifier = "";

				if(compositeHelper.isArithmeticColumn(funBeans[idx])){
					// All cells of one row share its row key, so the first cell gives the entry
					// key. Aggregation replaces it with one shared key.
					rowkey = Bytes.toString(curVals.get(0).getRow());
					if (isAggregation) {
						rowkey = "rowkey_Aggregation";
					}
					this.compositeHelper.doArithmeticColumn(funBeans[idx], curVals, resultMap, 
							cellTypes, columnMetaDataType, rowkey, hiveColumnName, idx);
				}else if (hiveColumnName.substring(0, 1).equals("'")) {
					rowkey = Bytes.toString(curVals.get(0).getRow());
					if (isAggregation) {
						rowkey = "rowkey_Aggregation";
					}
					cellList = this.compositeHelper.createOrGetCellList(rowkey, resultMap, cellTypes);
					cellList.get(idx).addValue(hiveColumnName);
				} else {
					// Columns without metadata are read as String under their own name, in a map
					// used only for this row.
					Map<String, String> hbaseMap = columnMetaDataType.get(hiveColumnName);
					if (hbaseMap == null) {
						hbaseMap = new LinkedHashMap<String, String>();
						hbaseMap.put(hiveColumnName, String.class.getName());
					}
					hbaseColumnName = new ArrayList<String>(hbaseMap.keySet()).get(0).toString();

					for (Cell curVal : curVals) {
						columnFamilyAndQualifier = Bytes.toString(curVal.getFamily()) + ":"
								+ Bytes.toString(curVal.getQualifier());					
						if (hbaseColumnName.equals(":key") || hbaseColumnName.equals(columnFamilyAndQualifier)) {
							rowkey = Bytes.toString(curVal.getRow());
							if (isAggregation) {
								rowkey = "rowkey_Aggregation";
							}
							cellList = this.compositeHelper.createOrGetCellList(rowkey, resultMap, cellTypes);
							String celldataType = "";
							String cellValue = "";
							// ":key" matches every cell, so rowkeycount keeps the row key from
							// being added once per cell.
							if (hbaseColumnName.equals(":key")) {
								celldataType = hbaseMap.get(":key");
								cellValue = hareDataTypeConvert.toString(celldataType, curVal.getRow());
								if (!rowkeycount) {
									rowkeycount = true;
									cellList.get(idx).addValue(cellValue);
								}
							} else {
								// Every cell of the matching column adds a value, so several
								// returned cells add several values.
								celldataType = hbaseMap.get(columnFamilyAndQualifier);
								cellValue = hareDataTypeConvert.toString(celldataType, curVal.getValue());
								cellList.get(idx).addValue(cellValue);
							}

						}

					}
				}
			}
		}

		// Also runs for rejected rows. With one entry per row and the default 50000, every 50000th
		// new row key flushes the batch and the map restarts empty.
		if (resultMap.size() % this.resultBeanDataSize == 0 && resultMap.size() > 0) {
			flushResultBean(new HashMap<String, List<HareCell>>(resultMap));
			resultMap.clear();
		}

		return resultMap;
	}
}
