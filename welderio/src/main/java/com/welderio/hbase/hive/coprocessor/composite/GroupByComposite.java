/*
 * Runs a group-by query inside one HBase region. operation reads rows either through a region
 * scanner or, for an index table, by a Get on each row key listed under this region's start key,
 * and passes each row to logicOperator. logicOperator keeps the rows that FilterComposite accepts
 * and joins the typed values of the group-by columns with commas into a group key. It then adds
 * each selected column's value, at that column's index, to the cell list held under the key in a
 * shared result map. Whenever the map's size reaches a multiple of resultBeanDataSize, and once
 * more after the last row, flushResultBean sorts the map by key, wraps it in a ResultBean and runs
 * it through the output composite, and the map is then cleared.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class GroupByComposite extends AbstractComposite {
	private static final Logger logger = LoggerFactory.getLogger(GroupByComposite.class);

	/**
	 * Number of groups at which logicOperator hands the buffered groups to the output and clears
	 * the map; it is checked after every row.
	 */
	private int resultBeanDataSize = 50000;
	private DataCompositeHelper compositeHelper;
	/**
	 * Receives every flushed batch in turn when no RPC listener was given.
	 */
	private AbstractComposite outResult;
	/**
	 * When set, each flush builds an RPCOutputComposite instead of using outResult.
	 */
	private RpcThreadListener rpcThreadListener;
	/**
	 * Read by flushResultBean when a listener is set, so the address and port setters must be
	 * called before operation.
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
	public GroupByComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment,
			CriteriaBean criteriaBean, ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan) {

		super(environment, criteriaBean, resultBean, funBeans, scan);
		this.outResult = outResult;
		// The helper gets this.funBeans, the same array that logicOperator indexes by idx, so
		// helper slots and function beans line up.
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
	public GroupByComposite(AbstractComposite outResult, RegionCoprocessorEnvironment environment,
			CriteriaBean criteriaBean, ResultBean resultBean, ColumnFunctionUsageBean[] funBeans, Scan scan,
			RpcThreadListener rpcThreadListener) {

		this(outResult, environment, criteriaBean, resultBean, funBeans, scan);
		// Only this constructor sets the listener, which switches every flush to RPC output.
		this.rpcThreadListener = rpcThreadListener;
	}

	/**
	 * group by operation process
	 */
	@Override
	public void operation() {
		logger.info("group by composite opetation started. " + environment.getRegion().getRegionInfo().getRegionNameAsString());

		RegionScanner scanner = null;

		try {
			scanner = environment.getRegion().getScanner(scan);

			boolean done = false;
			HareDataType hareDataType = new HareDataType();
			// Only the first table of the criteria is read. Its metadata maps each column name to
			// a map whose keys are HBase columns (":key" or "family:qualifier") and whose values
			// are type names used by HareDataType.
			String tableName = criteriaBean.getTableName().get(0).getTableName();
			Map<String, Map<String, String>> columnMetaDataType = criteriaBean.getMetaDataType().get(tableName);

			Map<String, String> hbaseInfo = new LinkedHashMap<String, String>();
			int count = 0;
			List<Cell> curVals = new ArrayList<Cell>();
			Map<String, List<HareCell>> resultMap = new HashMap<String, List<HareCell>>();
			List<String> cellTypes = new ArrayList<String>();
			// The same cellTypes list is passed to every createOrGetCellList and
			// doArithmeticColumn call for the whole scan.
			compositeHelper.createCellTypes(cellTypes);

			// Built once with no result bean and reused for the filter check on every row.
			FilterComposite filterComposite = new FilterComposite(this.environment, this.criteriaBean, null, this.scan);
			OperatorTokenBean tokensBean = new OperatorTokenBean(ResolveSymbolConstant.getRelationalToken(),
					ResolveSymbolConstant.getLogicalToken(), ResolveSymbolConstant.getOperatorToken());
			// when group by column is not in select we need to handle this
			// usecase

			for (ColumnBean groupByColumnBean : criteriaBean.getGroupByColumns()) {
				// A group-by column missing from the table metadata is typed as String under its
				// own name, in a map of its own. This lets logicOperator find a map for it instead
				// of getting null.
				if (columnMetaDataType.get(groupByColumnBean.getColumnName().get(0)) == null) {
					hbaseInfo = new LinkedHashMap<String, String>();
					hbaseInfo.put(groupByColumnBean.getColumnName().get(0), String.class.getName());
					columnMetaDataType.put(groupByColumnBean.getColumnName().get(0), hbaseInfo);
				}
			}
			// index table: fetch the rows listed for this region instead of scanning
			boolean isIndexTable = criteriaBean.getIsIndexTable();
			if (isIndexTable == true) {
				Map<String, List<String>> indexMap = criteriaBean.getIndexResultMap();
				List<String> rowkeys = new ArrayList<String>();
				Get get = null;
				// Row keys for an index query are grouped by region start key, as a string. A
				// region with no entry gets null and reads no rows, but the final flush below
				// still runs.
				rowkeys = indexMap.get(Bytes.toString(environment.getRegion().getRegionInfo().getStartKey()));
				if (rowkeys != null) {
					for (String rowkey : rowkeys) {
						get = new Get(Bytes.toBytes(rowkey));
						Result result = environment.getRegion().get(get);
						// listCells gives null for a Result with no cells. The empty list is still
						// passed on, so the flush check in logicOperator still runs for that row.
						curVals = result.listCells();
						if(curVals == null){
							curVals = new ArrayList<Cell>();
						}
						resultMap = this.logicOperator(resultMap, curVals, tokensBean, filterComposite, columnMetaDataType,
								hareDataType, cellTypes);
						// count is tested before it is incremented, so the first log shows 0 and
						// later ones appear every 100000 rows.
						if (count % 100000 == 0) {
							logger.info("Result Count:" + count);
						}
						count++;
					}
				}
			} else {
				// next appends one row's cells to curVals and returns whether more rows follow.
				// curVals must therefore be cleared first, and the do-while still processes the
				// row returned together with false.
				do {
					curVals.clear();
					done = scanner.next(curVals);
					resultMap = this.logicOperator(resultMap, curVals, tokensBean, filterComposite, columnMetaDataType,
							hareDataType, cellTypes);
					if (count % 100000 == 0) {
						logger.info("Result Count:" + count);
					}
					count++;
				} while (done);
			}
			// Runs even when no row matched, so the output composite runs at least once with a
			// possibly empty map.
			flushResultBean(new HashMap<String, List<HareCell>>(resultMap));

			resultMap.clear();
		} catch (Exception e) {
			logger.error("Error description", e);
			throw new RuntimeException(e);
		} finally {
			// The scanner is opened on both paths, so it is closed here even when only Gets were
			// used.
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (IOException e) {
				logger.error("Error description", e);
				throw new RuntimeException(e);
			}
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
	 * flushes result bean
	 *
	 * @param resultMap
	 *            (group by resultMap data)
	 */
	private void flushResultBean(Map<String, List<HareCell>> resultMap) {

		try {
			// TreeMap orders the groups by their key compared as strings, so a key "10" sorts
			// before "9".
			Map<String, List<HareCell>> sortedMap = new TreeMap<String, List<HareCell>>(resultMap);
			ResultBean splitHashMapResultBean = new ResultBean();

			splitHashMapResultBean.setResultHeads(criteriaBean.getResultColumns());
			splitHashMapResultBean.setResultMap(sortedMap);
			Class.forName(this.outResult.getClass().getName());

			AbstractComposite outResult = null;
			// With a listener, each flush sends this batch through a new RPC output that uses the
			// stored address and port. Without one, the same outResult is reused for every batch.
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
	 * @param columnMetaDataType
	 *            data meta-type
	 * @param hareDataType
	 *            (extract the data to the specified data type)
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<HareCell>> logicOperator(Map<String, List<HareCell>> resultMap, List<Cell> curVals,
			OperatorTokenBean tokensBean, FilterComposite filterComposite,
			Map<String, Map<String, String>> columnMetaDataType, HareDataType hareDataType, List<String> cellTypes) {

		String columnMetaDataTypeKey = "";
		String cellDataType = "";
		String groupByQualifiers = "";
		String cellValue = "";

		Set<Map.Entry<String, String>> hiveHbaseColumnSets = null;

		Map<String, String> hiveHbaseColumnMaps = null;
		byte[] columnCurValue = null;
		String tempHBaseColumnName = "";
		List<HareCell> cellList = null;

		// The filter runs before the size check, so it also sees the empty batch the scanner may
		// return last.
		boolean filterResult = filterComposite.isFilterValue(curVals, tokensBean);
		if (curVals.size() > 0 && filterResult == true) {
			List<ColumnBean> groupByColumnBeans = criteriaBean.getGroupByColumns();
			// Group key example: group-by columns mapped to cf:region and cf:year, on a row
			// holding EU and 2020, build "EU,2020,", which is trimmed below to "EU,2020". The
			// parts follow group-by column order.
			for (ColumnBean groupByColumnBean : groupByColumnBeans) {
				tempHBaseColumnName = groupByColumnBean.getColumnName().get(0);
				hiveHbaseColumnMaps = columnMetaDataType.get(tempHBaseColumnName);

				hiveHbaseColumnSets = hiveHbaseColumnMaps.entrySet();
				// Leaves the name at the map's last key. Maps added in operation for missing
				// columns hold one entry.
				for (Map.Entry<String, String> hiveHbaseColumnSet : hiveHbaseColumnSets) {
					tempHBaseColumnName = hiveHbaseColumnSet.getKey();
				}

				// A row that lacks a group-by column adds no part for it, so its key has fewer
				// parts.
				for (Cell curVal : curVals) {
					if (tempHBaseColumnName.equals(":key") || tempHBaseColumnName
							.equals(Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier()))) {

						columnMetaDataTypeKey = "";
						columnCurValue = null;

						if (tempHBaseColumnName.equals(":key")) {
							columnMetaDataTypeKey = ":key";
							columnCurValue = curVal.getRow();
						} else {
							columnMetaDataTypeKey = Bytes.toString(curVal.getFamily()) + ":"
									+ Bytes.toString(curVal.getQualifier());
							columnCurValue = curVal.getValue();
						}

						cellDataType = hiveHbaseColumnMaps.get(columnMetaDataTypeKey);
						cellValue = hareDataType.toString(cellDataType, columnCurValue);
						groupByQualifiers += cellValue + ",";
						// ":key" matches every cell of the row, so the row key goes into the key once.
						if (columnMetaDataTypeKey.equals(":key")) {
							// The row key matches every cell of the row, so without this break it
							// would be appended once per cell.
							break;
						}
					}
				}
			}

			// A row that produced no key part is dropped without touching any group.
			if (!groupByQualifiers.equals("")) {
				groupByQualifiers = groupByQualifiers.substring(0, groupByQualifiers.length() - 1);
				// Slot idx of each group's cell list belongs to funBeans[idx], so all three
				// branches below write at idx.
				for (int idx = 0; idx < funBeans.length; idx++) {
					boolean rowkeycount = false;
					String columnName = funBeans[idx].getColumnName();
                    // arithmetic columns within a group by
					if(this.compositeHelper.isArithmeticColumn(funBeans[idx])){
						// The helper reads, computes and stores this column itself, given the
						// group key and the slot index.
						this.compositeHelper.doArithmeticColumn(funBeans[idx], curVals, resultMap, cellTypes,
								columnMetaDataType, groupByQualifiers, columnName, idx);
					}else if (columnName.substring(0, 1).equals("'")) {
						cellList = this.compositeHelper.createOrGetCellList(groupByQualifiers, resultMap, cellTypes);
						cellList.get(idx).addValue(columnName);
					} else {
						// A column without metadata is read as a String under its own name, in a
						// map of its own: the group-by column's map must keep its one column.
						if (columnMetaDataType.get(columnName) == null) {
							hiveHbaseColumnMaps = new LinkedHashMap<String, String>();
							hiveHbaseColumnMaps.put(columnName, String.class.getName());
						} else {
							hiveHbaseColumnMaps = columnMetaDataType.get(columnName);
						}

						// The first key of the map is the HBase column to read for this function
						// bean.
						tempHBaseColumnName = new ArrayList<String>(hiveHbaseColumnMaps.keySet()).get(0);
						for (Cell curVal : curVals) {
							if (tempHBaseColumnName.equals(":key") || tempHBaseColumnName.equals(
									Bytes.toString(curVal.getFamily()) + ":" + Bytes.toString(curVal.getQualifier()))) {

								cellList = this.compositeHelper.createOrGetCellList(groupByQualifiers, resultMap,
										cellTypes);

								columnMetaDataTypeKey = "";
								columnCurValue = null;

								// ":key" matches every cell of the row. rowkeycount lets only the
								// first cell add the row key, and continue skips the shared add
								// below.
								if (tempHBaseColumnName.equals(":key")) {
									columnMetaDataTypeKey = ":key";
									columnCurValue = curVal.getRow();
									if (!rowkeycount) {
										rowkeycount = true;
										cellDataType = hiveHbaseColumnMaps.get(columnMetaDataTypeKey);
										cellValue = hareDataType.toString(cellDataType, columnCurValue);
										cellList.get(idx).addValue(cellValue);
									}
									continue;
								} else {
									logger.debug("COLUMNMETADATATYPEKEY:" + columnMetaDataTypeKey);
									columnMetaDataTypeKey = Bytes.toString(curVal.getFamily()) + ":"
											+ Bytes.toString(curVal.getQualifier());
									columnCurValue = curVal.getValue();
									logger.debug("COLUMNCURVALUE:" + columnCurValue);

								}

								// Every matching cell adds its value, so a column returned as
								// several cells adds several values to the slot.
								cellDataType = hiveHbaseColumnMaps.get(columnMetaDataTypeKey);
								cellValue = hareDataType.toString(cellDataType, columnCurValue);
								cellList.get(idx).addValue(cellValue);

							}
						}

					}

				}

			}
		}

		// With the default 50000, the batch is flushed and the map cleared when the 50000th
		// distinct group appears, and later rows fill a new map. This check also runs for rows the
		// filter rejected.
		if (resultMap.size() % this.resultBeanDataSize == 0 && resultMap.size() > 0) {
			flushResultBean(new HashMap<String, List<HareCell>>(resultMap));
			resultMap.clear();
		}

		return resultMap;
	}

}
