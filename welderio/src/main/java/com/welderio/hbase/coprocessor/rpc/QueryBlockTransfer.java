/*
 * Converts query settings, cluster connection details and lists of query criteria between the bean
 * classes used in memory and the generated protobuf messages, in both directions. Each encode
 * method fills one of the builders held as fields and returns the built message. It clears that
 * builder first, so one instance can encode many objects in turn, but calls on the same instance
 * must not overlap. The decode methods create fresh objects and touch no shared state. Optional
 * scalar fields are kept symmetric: an encoder skips a null value, and a decoder that finds the
 * field unset returns null, so absence survives a round trip.
 */
package com.welderio.hbase.coprocessor.rpc;

import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.ColumnBeanProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.ConnectionProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.ConnectionProto.KerberosPrincipalProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.HavingColumnsProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.IndexResultMapProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto.ColumnMetaMapProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto.ColumnMetaMapProto.MetaTypeMapProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto.WhrCondFilterProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.QueryJobConfProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.TableBeanProto;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.KerberosPrincipal;
import com.welderio.hbaseclient.core.KerberosSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class QueryBlockTransfer {

	/**
	 * One reusable builder per message type. Nested builders fill their own sub-messages, which
	 * are then added to the enclosing builder, so their clear calls must stay at the level of the
	 * loop that owns them.
	 */
	private CriteriaBeanProto.Builder criteriaBeanBuilder = null;

	private TableBeanProto.Builder tableBeanBuilder = null;

	private ColumnBeanProto.Builder columnBeanBuilder = null;

	private WhrCondFilterProto.Builder whrCondbuilder = null;

	private HavingColumnsProto.Builder havingColumnsBuilder = null;

	private TableMetaMapProto.Builder tableMetaMapBuilder = null;

	private ColumnMetaMapProto.Builder columnMetaMapBuilder = null;

	private MetaTypeMapProto.Builder metaTypeMapBuilder = null;

	private ConnectionProto.Builder connectionBuilder = null;

	private QueryJobConfProto.Builder jobConfBuilder = null;

	private IndexResultMapProto.Builder indexResultMapBuilder = null;

	private KerberosPrincipalProto.Builder kerberosPrincipalBuilder = null;

	/**
	 * Creates every builder once. The encode methods reset them with clear instead of allocating
	 * new ones for each call or each element.
	 */
	public QueryBlockTransfer() {
		criteriaBeanBuilder = HareDeliverQueryProtos.CriteriaBeanProto.newBuilder();
		tableBeanBuilder = HareDeliverQueryProtos.TableBeanProto.newBuilder();
		columnBeanBuilder = HareDeliverQueryProtos.ColumnBeanProto.newBuilder();
		whrCondbuilder = HareDeliverQueryProtos.CriteriaBeanProto.WhrCondFilterProto.newBuilder();
		havingColumnsBuilder = HavingColumnsProto.newBuilder();
		tableMetaMapBuilder = TableMetaMapProto.newBuilder();
		columnMetaMapBuilder = ColumnMetaMapProto.newBuilder();
		metaTypeMapBuilder = MetaTypeMapProto.newBuilder();
		connectionBuilder = ConnectionProto.newBuilder();
		jobConfBuilder = QueryJobConfProto.newBuilder();
		indexResultMapBuilder = IndexResultMapProto.newBuilder();
		kerberosPrincipalBuilder = KerberosPrincipalProto.newBuilder();
	}

	/**
	 * Each field is read only after its has-check. An unset field therefore becomes null rather
	 * than the protobuf default value, so callers can tell "not sent" apart from zero or empty.
	 * For example, a message carrying only the port decodes to a conf whose other four values are
	 * null.
	 */
	public QueryJobConf decodeJobConf(QueryJobConfProto jobConfProto) {
		QueryJobConf jobConf = new QueryJobConf();
		jobConf.setHbaseClientRetryNum(jobConfProto.hasHbaseClientRetryNum() ? jobConfProto.getHbaseClientRetryNum() : null);
		jobConf.setHbaseRpcTimeout(jobConfProto.hasHbaseRpcTimeout() ? jobConfProto.getHbaseRpcTimeout() : null);
		jobConf.setDataDeliverServiceAddress(jobConfProto.hasDataDeliverServiceAddress() ? jobConfProto.getDataDeliverServiceAddress() : null);
		jobConf.setDataDeliverServicePort(jobConfProto.hasDataDeliverServicePort() ? jobConfProto.getDataDeliverServicePort() : null);
		jobConf.setDeliverBlockSize(jobConfProto.hasDeliverBlockSize() ? jobConfProto.getDeliverBlockSize() : null);
		return jobConf;
	}

	public QueryJobConfProto encodeJobConf(QueryJobConf jobConf) {
		// Required because the builder outlives the call. If the first call sets a retry number of
		// 3 and a later call passes null, then without this clear the later message would still
		// carry 3.
		jobConfBuilder.clear();
		if (jobConf.getHbaseClientRetryNum() != null) {
			jobConfBuilder.setHbaseClientRetryNum(jobConf.getHbaseClientRetryNum());
		}
		if (jobConf.getHbaseRpcTimeout() != null) {
			jobConfBuilder.setHbaseRpcTimeout(jobConf.getHbaseRpcTimeout());
		}
		if (jobConf.getDataDeliverServiceAddress() != null) {
			jobConfBuilder.setDataDeliverServiceAddress(jobConf.getDataDeliverServiceAddress());
		}
		if (jobConf.getDataDeliverServicePort() != null) {
			jobConfBuilder.setDataDeliverServicePort(jobConf.getDataDeliverServicePort());
		}
		if (jobConf.getDeliverBlockSize() != null) {
			jobConfBuilder.setDeliverBlockSize(jobConf.getDeliverBlockSize());
		}
		return jobConfBuilder.build();
	}

	/**
	 * Copies each non-null connection property into the reused connection builder. Properties that
	 * are null are left unset in the message, and decodeConnection turns them back into null.
	 */
	public ConnectionProto encodeConnection(Connection connection) {
		connectionBuilder.clear();
		// The principal builder is shared as well. Clearing it here stops a principal set by an
		// earlier connection from appearing in this one.
		kerberosPrincipalBuilder.clear();
		if (connection.getName() != null) {
			connectionBuilder.setName(connection.getName());
		}
		if (connection.getZookeeperHost() != null) {
			connectionBuilder.setZookeeperHost(connection.getZookeeperHost());
		}
		if (connection.getZookeeperPort() != null) {
			connectionBuilder.setZookeeperPort(connection.getZookeeperPort());
		}
		if (connection.getJobTrackerHostPort() != null) {
			connectionBuilder.setJobTrackerHostPort(connection.getJobTrackerHostPort());
		}
		if (connection.getNameNodeHostPort() != null) {
			connectionBuilder.setNameNodeHostPort(connection.getNameNodeHostPort());
		}
		if (connection.getRmAddressHostPort() != null) {
			connectionBuilder.setRmAddressHostPort(connection.getRmAddressHostPort());
		}
		if (connection.getRmSchedulerAddressHostPort() != null) {
			connectionBuilder.setRmSchedulerAddressHostPort(connection.getRmSchedulerAddressHostPort());
		}
		if (connection.getRmResourceTrackerAddressHostPort() != null) {
			connectionBuilder.setRmResourceTrackerAddressHostPort(connection.getRmResourceTrackerAddressHostPort());
		}
		if (connection.getRmAdminAddressHostPort() != null) {
			connectionBuilder.setRmAdminAddressHostPort(connection.getRmAdminAddressHostPort());
		}
		if (connection.getMrJobhistoryAddress() != null) {
			connectionBuilder.setMrJobhistoryAddress(connection.getMrJobhistoryAddress());
		}
		if (connection.getRmMRFrameWorkName() != null) {
			connectionBuilder.setRmMRFrameWorkName(connection.getRmMRFrameWorkName());
		}
		if (connection.getYarnNodeManagerAuxServices() != null) {
			connectionBuilder.setYarnNodeManagerAuxServices(connection.getYarnNodeManagerAuxServices());
		}
		if (connection.getRegisterCoprocessorHdfsPath() != null) {
			connectionBuilder.setRegisterCoprocessorHdfsPath(connection.getRegisterCoprocessorHdfsPath());
		}

		// The Kerberos sub-message is attached only when the connection has a principal spec.
		// Inside it, each principal is set only when it is non-null. A spec whose getters all
		// return null still produces an empty but present sub-message.
		KerberosSpec kerberosPrincipal = connection.getKerberosPrincipal();
		if (kerberosPrincipal != null) {
			if (kerberosPrincipal.getHbaseMasterPrincipal() != null) {
				kerberosPrincipalBuilder.setHbaseMasterPrincipal(kerberosPrincipal.getHbaseMasterPrincipal());
			}
			if (kerberosPrincipal.getHbaseRegionServerPrincipal() != null) {
				kerberosPrincipalBuilder.setHbaseRegionServerPrincipal(kerberosPrincipal.getHbaseRegionServerPrincipal());
			}
			if (kerberosPrincipal.getDfsNameNodePrincipal() != null) {
				kerberosPrincipalBuilder.setDfsNameNodePrincipal(kerberosPrincipal.getDfsNameNodePrincipal());
			}
			if (kerberosPrincipal.getDfsDataNodePrincipal() != null) {
				kerberosPrincipalBuilder.setDfsDataNodePrincipal(kerberosPrincipal.getDfsDataNodePrincipal());
			}
			if (kerberosPrincipal.getHiveMetaStorePrincipal() != null) {
				kerberosPrincipalBuilder.setHiveMetaStorePrincipal(kerberosPrincipal.getHiveMetaStorePrincipal());
			}
			if (kerberosPrincipal.getYarnResourceMgrPrincipal() != null) {
				kerberosPrincipalBuilder.setYarnResourceMgrPrincipal(kerberosPrincipal.getYarnResourceMgrPrincipal());
			}
			if (kerberosPrincipal.getYarnNodeMgrPrincipal() != null) {
				kerberosPrincipalBuilder.setYarnNodeMgrPrincipal(kerberosPrincipal.getYarnNodeMgrPrincipal());
			}
			connectionBuilder.setKerberosPrincipal(kerberosPrincipalBuilder.build());
		}

		return connectionBuilder.build();
	}

	public Connection decodeConnection(ConnectionProto connectionProto) {
		// Host and port are passed to the constructor without has-checks. Unlike every other field
		// here, an unset value yields the message's default and not null.
		Connection connection = new Connection(connectionProto.getZookeeperHost(), connectionProto.getZookeeperPort());
		connection.setName(connectionProto.hasName() ? connectionProto.getName() : null);
		connection.setJobTrackerHostPort(connectionProto.hasJobTrackerHostPort() ? connectionProto.getJobTrackerHostPort() : null);
		connection.setNameNodeHostPort(connectionProto.hasNameNodeHostPort() ? connectionProto.getNameNodeHostPort() : null);
		connection.setRmAddressHostPort(connectionProto.hasRmAddressHostPort() ? connectionProto.getRmAddressHostPort() : null);
		connection.setRmSchedulerAddressHostPort(connectionProto.hasRmSchedulerAddressHostPort() ? connectionProto.getRmSchedulerAddressHostPort() : null);
		connection.setRmResourceTrackerAddressHostPort(connectionProto.hasRmResourceTrackerAddressHostPort() ? connectionProto.getRmResourceTrackerAddressHostPort() : null);
		connection.setRmAdminAddressHostPort(connectionProto.hasRmAdminAddressHostPort() ? connectionProto.getRmAdminAddressHostPort() : null);
		connection.setMrJobhistoryAddress(connectionProto.hasMrJobhistoryAddress() ? connectionProto.getMrJobhistoryAddress() : null);
		connection.setRmMRFrameWorkName(connectionProto.hasRmMRFrameWorkName() ? connectionProto.getRmMRFrameWorkName() : null);
		connection.setYarnNodeManagerAuxServices(connectionProto.hasYarnNodeManagerAuxServices() ? connectionProto.getYarnNodeManagerAuxServices() : null);
		connection.setRegisterCoprocessorHdfsPath(connectionProto.hasRegisterCoprocessorHdfsPath() ? connectionProto.getRegisterCoprocessorHdfsPath() : null);

		// When the sub-message is absent, setKerberosPrincipal is never called, so the connection
		// keeps whatever its constructor gave it.
		if (connectionProto.hasKerberosPrincipal()) {
			KerberosPrincipalProto kerberosPrincipalProto = connectionProto.getKerberosPrincipal();
			KerberosPrincipal kerberosPrincipal = new KerberosPrincipal(
					kerberosPrincipalProto.hasHbaseMasterPrincipal() ? kerberosPrincipalProto.getHbaseMasterPrincipal() : null,
					kerberosPrincipalProto.hasHbaseRegionServerPrincipal() ? kerberosPrincipalProto.getHbaseRegionServerPrincipal() : null,
					kerberosPrincipalProto.hasDfsNameNodePrincipal() ? kerberosPrincipalProto.getDfsNameNodePrincipal() : null,
					kerberosPrincipalProto.hasDfsDataNodePrincipal() ? kerberosPrincipalProto.getDfsDataNodePrincipal() : null,
					kerberosPrincipalProto.hasHiveMetaStorePrincipal() ? kerberosPrincipalProto.getHiveMetaStorePrincipal() : null,
					kerberosPrincipalProto.hasYarnResourceMgrPrincipal() ? kerberosPrincipalProto.getYarnResourceMgrPrincipal() : null,
					kerberosPrincipalProto.hasYarnNodeMgrPrincipal() ? kerberosPrincipalProto.getYarnNodeMgrPrincipal() : null);
			connection.setKerberosPrincipal(kerberosPrincipal);
		}
		return connection;
	}

	/**
	 * Produces one CriteriaBean per message, in the same order as the input list. An empty input
	 * returns an empty list.
	 */
	public List<CriteriaBean> decodeCriteriaBean(List<CriteriaBeanProto> criteriaBeanProtos) {
		List<CriteriaBean> criteriaBeans = new ArrayList<CriteriaBean>(criteriaBeanProtos.size());
		for (CriteriaBeanProto criteriaBeanProto : criteriaBeanProtos) {
			CriteriaBean criteriaBean = new CriteriaBean();
			// These three fields and isIndexTable below are read without has-checks, so an unset
			// field decodes to its protobuf default and never to null.
			criteriaBean.setExecuteSql(criteriaBeanProto.getExecuteSql());
			criteriaBean.setIsDistinct(criteriaBeanProto.getIsDistinct());
			criteriaBean.setIsHiveTable(criteriaBeanProto.getIsHiveTable());
			criteriaBean.setLimitNumber(criteriaBeanProto.hasLimitNumber() ? criteriaBeanProto.getLimitNumber() : null);
			// Both repeated-string lists are handed over as the message returns them. Unlike the
			// filter and having groups below, they are not copied into new lists.
			criteriaBean.setWhereCoditionRequiredColumns(criteriaBeanProto.getWhereCoditionRequiredColumnsList());
			criteriaBean.setWhereCoditions(criteriaBeanProto.getWhereConditionsList());

			/* decode where condition filter */
			List<List<String>> whereConditionFilter = new ArrayList<List<String>>();
			List<List<String>> havingColumns = null;
			// Rebuilds the list of groups: each filter message becomes one inner list. For
			// example, filters with conds [a, b] and [c] give [[a, b], [c]]. No filters gives an
			// empty outer list, never null.
			for (WhrCondFilterProto whrCondFilter : criteriaBeanProto.getWhereConditionFilterList()) {
				List<String> condFilters = new ArrayList<String>();
				condFilters.addAll(whrCondFilter.getCondsList());
				whereConditionFilter.add(condFilters);
			}
			criteriaBean.setWhereConditionFilter(whereConditionFilter);

			/* decode having columns */
			havingColumns = new ArrayList<List<String>>();
			// Same grouping as the filters: each HavingColumnsProto becomes one inner list of
			// column names, in message order.
			for (HavingColumnsProto havingColumn : criteriaBeanProto.getHavingColumnsList()) {
				List<String> columns = new ArrayList<String>();
				columns.addAll(havingColumn.getColumnsList());
				havingColumns.add(columns);
			}
			criteriaBean.setHavingColumns(havingColumns);

			/* set hbase column family */
			for (String cf : criteriaBeanProto.getHbaseColumnFamilyList()) {
				// Families are added one at a time through the bean's own add method instead of
				// being set as a list.
				criteriaBean.addHbaseColumnFamily(cf);
			}

			/* decode table Name List */
			List<TableBean> tableName = new ArrayList<TableBean>();
			TableBean tableBean = null;
			// Each table entry becomes a TableBean. A missing alias or name becomes null, matching
			// the null skip in encodeCriteriaBean.
			for (TableBeanProto tableBeanProto : criteriaBeanProto.getTableNameList()) {
				tableBean = new TableBean();
				tableBean.setTableAlias(tableBeanProto.hasTableAlias() ? tableBeanProto.getTableAlias() : null);
				tableBean.setTableName(tableBeanProto.hasTableName() ? tableBeanProto.getTableName() : null);
				tableName.add(tableBean);
			}
			criteriaBean.setTableName(tableName);

			/* decode resultColumns */
			List<ColumnBean> resultColumns = new ArrayList<ColumnBean>();
			ColumnBean resultColumn = null;
			// The result, group-by, order-by and sort-by loops map ColumnBeanProto to ColumnBean
			// identically. Any field added to one must be added to all four, and to the matching
			// encode loops.
			for (ColumnBeanProto columnBeanProto : criteriaBeanProto.getResultColumnsList()) {
				resultColumn = new ColumnBean();
				resultColumn.setAliasName(columnBeanProto.hasAliasName() ? columnBeanProto.getAliasName() : null);
				// The anonymous ArrayList subclass copies the column names into a mutable list. An
				// absent name list therefore becomes an empty list, which means a null name list
				// and an empty one decode the same way.
				resultColumn.setColumnName(new ArrayList<String>() {
					{
						addAll(columnBeanProto.getColumnNameList());
					}
				});
				resultColumn.setColumnTypeName(columnBeanProto.hasColumnTypeName() ? columnBeanProto.getColumnTypeName() : null);
				resultColumn.setSequence(columnBeanProto.hasSequence() ? columnBeanProto.getSequence() : null);
				resultColumn.setTableName(columnBeanProto.hasTableName() ? columnBeanProto.getTableName() : null);
				resultColumns.add(resultColumn);
			}
			criteriaBean.setResultColumns(resultColumns);
			/* decode groupbyColumns */
			List<ColumnBean> groupByColumns = new ArrayList<ColumnBean>();
			ColumnBean groupByColumn = null;
			// Group-by columns, decoded exactly like the result columns above.
			for (ColumnBeanProto columnBeanProto : criteriaBeanProto.getGroupByColumnsList()) {
				groupByColumn = new ColumnBean();
				groupByColumn.setAliasName(columnBeanProto.hasAliasName() ? columnBeanProto.getAliasName() : null);
				groupByColumn.setColumnName(new ArrayList<String>() {
					{
						addAll(columnBeanProto.getColumnNameList());
					}
				});
				groupByColumn.setColumnTypeName(columnBeanProto.hasColumnTypeName() ? columnBeanProto.getColumnTypeName() : null);
				groupByColumn.setSequence(columnBeanProto.hasSequence() ? columnBeanProto.getSequence() : null);
				groupByColumn.setTableName(columnBeanProto.hasTableName() ? columnBeanProto.getTableName() : null);
				groupByColumns.add(groupByColumn);
			}
			criteriaBean.setGroupByColumns(groupByColumns);
			/* decode orderByColumns */
			List<ColumnBean> orderByColumns = new ArrayList<ColumnBean>();
			ColumnBean orderByColumn = null;
			// Order-by columns, decoded exactly like the result columns above.
			for (ColumnBeanProto columnBeanProto : criteriaBeanProto.getOrderByColumnsList()) {
				orderByColumn = new ColumnBean();
				orderByColumn.setAliasName(columnBeanProto.hasAliasName() ? columnBeanProto.getAliasName() : null);
				orderByColumn.setColumnName(new ArrayList<String>() {
					{
						addAll(columnBeanProto.getColumnNameList());
					}
				});
				orderByColumn.setColumnTypeName(columnBeanProto.hasColumnTypeName() ? columnBeanProto.getColumnTypeName() : null);
				orderByColumn.setSequence(columnBeanProto.hasSequence() ? columnBeanProto.getSequence() : null);
				orderByColumn.setTableName(columnBeanProto.hasTableName() ? columnBeanProto.getTableName() : null);
				orderByColumns.add(orderByColumn);
			}
			criteriaBean.setOrderByColumns(orderByColumns);
			/* decode sortByColumns */
			List<ColumnBean> sortByColumns = new ArrayList<ColumnBean>();
			ColumnBean sortByColumn = null;
			// Sort-by columns, decoded exactly like the result columns above.
			for (ColumnBeanProto columnBeanProto : criteriaBeanProto.getSortByColumnsList()) {
				sortByColumn = new ColumnBean();
				sortByColumn.setAliasName(columnBeanProto.hasAliasName() ? columnBeanProto.getAliasName() : null);
				sortByColumn.setColumnName(new ArrayList<String>() {
					{
						addAll(columnBeanProto.getColumnNameList());
					}
				});
				sortByColumn.setColumnTypeName(columnBeanProto.hasColumnTypeName() ? columnBeanProto.getColumnTypeName() : null);
				sortByColumn.setSequence(columnBeanProto.hasSequence() ? columnBeanProto.getSequence() : null);
				sortByColumn.setTableName(columnBeanProto.hasTableName() ? columnBeanProto.getTableName() : null);
				sortByColumns.add(sortByColumn);
			}
			criteriaBean.setSortByColumns(sortByColumns);

			/* decode meta data type */
			/* metaType = table, column, (tablecolumn, tablecolumn type) */
			Map<String, Map<String, Map<String, String>>> metaType = new HashMap<String, Map<String, Map<String, String>>>();
			// Rebuilds the three-level map of table name to column name to (HBase column name to
			// meta type). For example, table t, column c and entry q with type int give
			// {t={c={q=int}}}. All levels are HashMaps, so message order is lost, and a repeated
			// key at any level keeps only the last entry.
			for (HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto tableProto : criteriaBeanProto.getMetaDataTypeList()) {
				Map<String, Map<String, String>> hiveColumnMap = new HashMap<String, Map<String, String>>();
				String table = tableProto.getTableName();
				for (HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto.ColumnMetaMapProto hiveColProto : tableProto.getColumnMetaMapList()) {
					String hiveCol = hiveColProto.getColumnName();
					Map<String, String> hbaseMetaMap = new HashMap<String, String>();
					for (HareDeliverQueryProtos.CriteriaBeanProto.TableMetaMapProto.ColumnMetaMapProto.MetaTypeMapProto hbaseMetaProto : hiveColProto.getMetaTypeMapList()) {
						hbaseMetaMap.put(hbaseMetaProto.getColumnName(), hbaseMetaProto.getMetaType());
					}
					hiveColumnMap.put(hiveCol, hbaseMetaMap);
				}
				metaType.put(table, hiveColumnMap);
			}
			criteriaBean.setMetaDataType(metaType);

			criteriaBean.setIsIndexTable(criteriaBeanProto.getIsIndexTable());
			/* decode index results: region start key -> row keys */
			Map<String, List<String>> indexResultMap = new HashMap<String, List<String>>();
			// Each entry maps a region start key to a fresh copy of its row-key list. A start key
			// that appears twice keeps only the later list. No entries gives an empty map, not
			// null.
			for (IndexResultMapProto indexResultMapProto : criteriaBeanProto.getIndexResultMapList()) {
				List<String> rowkeys = new ArrayList<String>();
				rowkeys.addAll(indexResultMapProto.getIndexsList());
				indexResultMap.put(indexResultMapProto.getRegionStartKey(), rowkeys);
			}
			criteriaBean.setIndexResultMap(indexResultMap);
			criteriaBeans.add(criteriaBean);
		}
		return criteriaBeans;
	}

	/**
	 * Returns messages in the same order as the input beans. Any runtime failure, such as one from
	 * a null value, propagates to the caller through the declared throws clause.
	 */
	public List<CriteriaBeanProto> encodeCriteriaBean(List<CriteriaBean> criteriaBeans) throws Exception {
		List<CriteriaBeanProto> criteriaBeanProtos = new ArrayList<CriteriaBeanProto>(criteriaBeans.size());
		for (CriteriaBean criteriaBean : criteriaBeans) {
			// Clearing per bean is essential. Without it, repeated fields would pile up across
			// beans: a first bean with two result columns followed by one with a single column
			// would encode the second with three.
			criteriaBeanBuilder.clear();
			// Set with no null check. executeSql, isDistinct, isHiveTable and isIndexTable must be
			// present on every bean, because protobuf setters reject null.
			criteriaBeanBuilder.setExecuteSql(criteriaBean.getExecuteSql());
			criteriaBeanBuilder.setIsDistinct(criteriaBean.getIsDistinct());
			criteriaBeanBuilder.setIsHiveTable(criteriaBean.getIsHiveTable());

			if (criteriaBean.getLimitNumber() != null) {
				criteriaBeanBuilder.setLimitNumber(criteriaBean.getLimitNumber());
			}

			// These collections, and the table, column, filter, having and meta-type collections
			// iterated below, are used without null checks. Each getter must return a collection,
			// which may be empty.
			criteriaBeanBuilder.addAllHbaseColumnFamily(criteriaBean.getHbaseColumnFamily());
			criteriaBeanBuilder.addAllWhereConditions(criteriaBean.getWhereCoditions());
			criteriaBeanBuilder.addAllWhereCoditionRequiredColumns(criteriaBean.getWhereCoditionRequiredColumns());

			/* encode table Name List */
			for (TableBean tableBean : criteriaBean.getTableName()) {
				// Cleared per table so that an alias from the previous table does not carry over
				// when this one has none.
				tableBeanBuilder.clear();
				if (tableBean.getTableAlias() != null)
					tableBeanBuilder.setTableAlias(tableBean.getTableAlias());
				if (tableBean.getTableName() != null)
					tableBeanBuilder.setTableName(tableBean.getTableName());
				// build returns a message independent of the builder, so clearing and reusing the
				// builder on the next table leaves earlier entries intact.
				criteriaBeanBuilder.addTableName(tableBeanBuilder.build());
			}
			/* encode resultColumns */
			for (ColumnBean resultColumn : criteriaBean.getResultColumns()) {
				// Cleared per column because column names are a repeated field and would otherwise
				// accumulate from earlier columns.
				columnBeanBuilder.clear();
				if (resultColumn.getAliasName() != null)
					columnBeanBuilder.setAliasName(resultColumn.getAliasName());
				if (resultColumn.getSequence() != null)
					columnBeanBuilder.setSequence(resultColumn.getSequence());
				if (resultColumn.getColumnTypeName() != null)
					columnBeanBuilder.setColumnTypeName(resultColumn.getColumnTypeName());
				if (resultColumn.getTableName() != null)
					columnBeanBuilder.setTableName(resultColumn.getTableName());
				// A null name list is skipped and decodes back as an empty list, so null and empty
				// are indistinguishable after a round trip.
				if (resultColumn.getColumnName() != null)
					columnBeanBuilder.addAllColumnName(resultColumn.getColumnName());
				criteriaBeanBuilder.addResultColumns(columnBeanBuilder.build());
			}
			/* encode groupbyColumns */
			for (ColumnBean groupByColumn : criteriaBean.getGroupByColumns()) {
				// Group-by columns, encoded with the same null skips as the result columns.
				columnBeanBuilder.clear();
				if (groupByColumn.getAliasName() != null)
					columnBeanBuilder.setAliasName(groupByColumn.getAliasName());
				if (groupByColumn.getSequence() != null)
					columnBeanBuilder.setSequence(groupByColumn.getSequence());
				if (groupByColumn.getColumnTypeName() != null)
					columnBeanBuilder.setColumnTypeName(groupByColumn.getColumnTypeName());
				if (groupByColumn.getTableName() != null)
					columnBeanBuilder.setTableName(groupByColumn.getTableName());
				if (groupByColumn.getColumnName() != null)
					columnBeanBuilder.addAllColumnName(groupByColumn.getColumnName());
				criteriaBeanBuilder.addGroupByColumns(columnBeanBuilder.build());
			}
			/* encode orderByColumns */
			for (ColumnBean orderByColumn : criteriaBean.getOrderByColumns()) {
				// Order-by columns, encoded with the same null skips as the result columns.
				columnBeanBuilder.clear();
				if (orderByColumn.getAliasName() != null)
					columnBeanBuilder.setAliasName(orderByColumn.getAliasName());
				if (orderByColumn.getSequence() != null)
					columnBeanBuilder.setSequence(orderByColumn.getSequence());
				if (orderByColumn.getColumnTypeName() != null)
					columnBeanBuilder.setColumnTypeName(orderByColumn.getColumnTypeName());
				if (orderByColumn.getTableName() != null)
					columnBeanBuilder.setTableName(orderByColumn.getTableName());
				if (orderByColumn.getColumnName() != null)
					columnBeanBuilder.addAllColumnName(orderByColumn.getColumnName());
				criteriaBeanBuilder.addOrderByColumns(columnBeanBuilder.build());
			}
			/* encode sortByColumns */
			for (ColumnBean sortByColumn : criteriaBean.getSortByColumns()) {
				// Sort-by columns, encoded with the same null skips as the result columns.
				columnBeanBuilder.clear();
				if (sortByColumn.getAliasName() != null)
					columnBeanBuilder.setAliasName(sortByColumn.getAliasName());
				if (sortByColumn.getSequence() != null)
					columnBeanBuilder.setSequence(sortByColumn.getSequence());
				if (sortByColumn.getColumnTypeName() != null)
					columnBeanBuilder.setColumnTypeName(sortByColumn.getColumnTypeName());
				if (sortByColumn.getTableName() != null)
					columnBeanBuilder.setTableName(sortByColumn.getTableName());
				if (sortByColumn.getColumnName() != null)
					columnBeanBuilder.addAllColumnName(sortByColumn.getColumnName());
				criteriaBeanBuilder.addSortByColumns(columnBeanBuilder.build());
			}
			/* encode where condition filter */
			for (List<String> conditions : criteriaBean.getWhereConditionFilter()) {
				// Each inner list becomes one filter message in list order. This is the inverse of
				// the grouping in decodeCriteriaBean, so [[a, b], [c]] becomes two filter
				// messages.
				whrCondbuilder.clear();
				whrCondbuilder.addAllConds(conditions);
				criteriaBeanBuilder.addWhereConditionFilter(whrCondbuilder.build());
			}

			/* encode having columns */
			for (List<String> havingColumns : criteriaBean.getHavingColumns()) {
				// Each inner list of having columns becomes one message. The grouping is
				// preserved, and an empty inner list still produces an empty message.
				havingColumnsBuilder.clear();
				havingColumnsBuilder.addAllColumns(havingColumns);
				criteriaBeanBuilder.addHavingColumns(havingColumnsBuilder.build());
			}

			/* encode meta data type */
			/* metaType = table, column, (tablecolumn, tablecolumn type) */
			for (Entry<String, Map<String, Map<String, String>>> table : criteriaBean.getMetaDataType().entrySet()) {
				// Each builder is cleared at its own nesting level: table, then column, then meta
				// entry. This ensures a built sub-message contains only the entries of its own
				// map. Entry order follows the map's iteration order.
				tableMetaMapBuilder.clear();
				tableMetaMapBuilder.setTableName(table.getKey());
				for (Entry<String, Map<String, String>> column : table.getValue().entrySet()) {
					columnMetaMapBuilder.clear();
					columnMetaMapBuilder.setColumnName(column.getKey());
					for (Entry<String, String> meta : column.getValue().entrySet()) {
						metaTypeMapBuilder.clear();
						metaTypeMapBuilder.setColumnName(meta.getKey());
						metaTypeMapBuilder.setMetaType(meta.getValue());
						columnMetaMapBuilder.addMetaTypeMap(metaTypeMapBuilder.build());
					}
					tableMetaMapBuilder.addColumnMetaMap(columnMetaMapBuilder.build());
				}
				criteriaBeanBuilder.addMetaDataType(tableMetaMapBuilder.build());
			}
			criteriaBeanBuilder.setIsIndexTable(criteriaBean.getIsIndexTable());
			/* encode index results: region start key -> row keys */
			if (criteriaBean.getIndexResultMap() != null) {
				for (Entry<String, List<String>> map : criteriaBean.getIndexResultMap().entrySet()) {
					indexResultMapBuilder.clear();
					indexResultMapBuilder.setRegionStartKey(map.getKey());
					indexResultMapBuilder.addAllIndexs(map.getValue());
					criteriaBeanBuilder.addIndexResultMap(indexResultMapBuilder.build());
				}
			}

			// Snapshots the bean's message before the builder is cleared for the next bean.
			criteriaBeanProtos.add(criteriaBeanBuilder.build());
		}
		return criteriaBeanProtos;
	}
}
