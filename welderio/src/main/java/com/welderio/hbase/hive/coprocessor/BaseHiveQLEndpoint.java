/*
 * A region-side HBase endpoint that answers three query RPCs. getSqlQueryResult loads a
 * CriteriaBean from an HDFS XML file, scans this region over the requested row range and columns,
 * and runs a chain of composites. It writes the rows to paged files whose names it returns.
 * relqyResultBean reloads the same criteria and hands those files to a relay-point class picked by
 * name. getSqlQueryResultInMemory takes its criteria from the request, sends rows to a delivery
 * service, and replies only after every delivery has returned. The two static name fields carry
 * the first call's folder and file to the second call when its request omits them.
 */
package com.welderio.hbase.hive.coprocessor;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.welderio.HareQLException;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.CriteriaBeanProto;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.rpc.QueryBlockTransfer;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstInMemoryRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstInMemoryResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorSecondRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorSecondResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.HareCoprocessorService;
import com.welderio.hbase.hive.coprocessor.composite.AbstractComposite;
import com.welderio.hbase.hive.coprocessor.composite.ColumnComposite;
import com.welderio.hbase.hive.coprocessor.composite.CompositeDirector;
import com.welderio.hbase.hive.coprocessor.composite.FileSinkComposite;
import com.welderio.hbase.hive.coprocessor.composite.GroupByComposite;
import com.welderio.hbase.hive.coprocessor.composite.NotGroupByComposite;
import com.welderio.hbase.hive.coprocessor.composite.RPCOutputComposite;
import com.welderio.hbase.hive.coprocessor.composite.RemoveTableNameComposite;
import com.welderio.hbase.hive.coprocessor.composite.SingleDistinctComposite;
import com.welderio.hbase.hive.coprocessor.composite.StarComposite;
import com.welderio.hbase.hive.coprocessor.composite.TableComposite;
import com.welderio.xml.coder.AbstractDecoder;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHiveQLEndpoint extends HareCoprocessorService implements
		Coprocessor, CoprocessorService {
	private static final Logger logger = LoggerFactory
			.getLogger(BaseHiveQLEndpoint.class);
	/**
	 * Set by start(); until then it is null, and every RPC method dereferences it.
	 */
	private RegionCoprocessorEnvironment env;
	/**
	 * Static, so one value is shared by every instance of this endpoint in the same class loader.
	 * Each getSqlQueryResult call overwrites it.
	 */
	private static String hdfsDirectoryName = "";
	private static String hdfsFileName = "";

	/**
	 * Builds the decoder class named by AbstractDecoder.useDecodeStrategy() through reflection and
	 * reads the criteria from directory + "/" + file. For example, "/tmp/q1" and "crit.xml" give
	 * "/tmp/q1/crit.xml". Any failure, including a missing class or a bad file, comes out as
	 * HareQLException.
	 */
	private CriteriaBean getCriteriaBeantoInstance(String hdfsDirectoryName,
			String hdfsFileName) throws IOException {
		Configuration config = env.getConfiguration();

		AbstractDecoder objectDecode = null;
		try {
			// newInstance needs the decoder class to have an accessible no-argument constructor.
			objectDecode = (AbstractDecoder) Class.forName(
					AbstractDecoder.useDecodeStrategy()).newInstance();
			logger.debug("get CriteriaBean to instance:" + objectDecode);
			objectDecode.setConfig(config);
			String decodePath = hdfsDirectoryName + "/"
					+ hdfsFileName;
			logger.info("objectDecode path name:" + decodePath);
			objectDecode.setFilePath(decodePath);

			CriteriaBean criteriaBean = (CriteriaBean) objectDecode.fromXML();
			return criteriaBean;
		} catch (Exception e) {
			throw new HareQLException("Exception:", e);
		}

	}

	/**
	 * The criteria come inside the request as a protobuf. The decoder works on lists, so the proto
	 * is wrapped in a one-element list and element 0 is taken back.
	 */
	private CriteriaBean getCriteriaBeantoInstance(
			CoprocessorFirstInMemoryRequest request) {
		final CriteriaBeanProto criteriaBeanProto = request
				.getCriteriaBeanProto();
		// The anonymous subclass captures criteriaBeanProto, which is why that local is final.
		List<CriteriaBeanProto> criteriaBeanProtoList = new ArrayList<CriteriaBeanProto>() {
			{
				add(criteriaBeanProto);
			}
		};
		QueryBlockTransfer transfer = new QueryBlockTransfer();
		CriteriaBean criteriaBean = transfer
				.decodeCriteriaBean(criteriaBeanProtoList).get(0);
		return criteriaBean;
	}

	@Override
	public Service getService() {
		// The endpoint itself is the generated protobuf service, so HBase dispatches the three RPC
		// methods to this instance.
		return this;
	}

	@Override
	public void start(CoprocessorEnvironment env) throws IOException {
		if (env instanceof RegionCoprocessorEnvironment) {
			this.env = (RegionCoprocessorEnvironment) env;
			return;
		}
		throw new CoprocessorException("Must be loaded on a table region!");
	}

	@Override
	public void stop(CoprocessorEnvironment env) throws IOException {
	}

	/**
	 * The first phase writes results to files rather than returning rows.
	 */
	@Override
	public void getSqlQueryResult(RpcController controller,
			CoprocessorFirstRequest request,
			RpcCallback<CoprocessorFirstResponse> done) {
		CoprocessorFirstResponse response = null;
		try {
			logger.info("getSqlQueryResult(String, String) started.");
			// Stored before decoding, so even a failed decode leaves these names in place for a
			// later relqyResultBean fallback.
			hdfsDirectoryName = request.getHdfsDirectoryName();
			hdfsFileName = request.getHdfsFileName();
			CriteriaBean criteriaBean = this.getCriteriaBeantoInstance(
					request.getHdfsDirectoryName(), request.getHdfsFileName());
			logger.debug("Generator CriteriaBean Instance:" + criteriaBean);
			ResultBean resultBean = new ResultBean();

			Scan scan = new Scan();
			// Up to 50000 rows are fetched per batch from the region scanner.
			scan.setCaching(50000);
			// An empty key gives an empty byte array, which HBase treats as an open start or stop
			// row. The stop row is exclusive.
			scan.setStartRow(Bytes.toBytes(request.getScanStartRowKey()));
			scan.setStopRow(Bytes.toBytes(request.getScanStopRowKey()));
			// each column is given as "family:qualifier"
			for (String hbaseColumn : request.getHbaseColumnsList()) {
				// "cf:name" gives family cf and qualifier name. A value with no colon makes
				// columnArr[1] throw, and that error reaches the controller. In "cf:a:b", anything
				// after the second colon is dropped.
				String[] columnArr = hbaseColumn.split(":");
				scan.addColumn(Bytes.toBytes(columnArr[0]),
						Bytes.toBytes(columnArr[1]));
			}

			RegionCoprocessorEnvironment environment = env;
			// Children are only added below; this method runs their work only through
			// composite.operation() further down.
			AbstractComposite composite = new CompositeDirector(
					environment, criteriaBean, resultBean, scan);

			// a "*" result column with a GROUP BY becomes the group-by columns; it runs first,
			// since funBeans has one slot per result column
			new StarComposite(environment, criteriaBean, resultBean, scan).operation();

			// The same array object is passed to each composite below, so the slots
			// ColumnComposite fills are seen by the composites added after it.
			ColumnFunctionUsageBean[] funBeans = new ColumnFunctionUsageBean[criteriaBean
					.getResultColumns().size()];

			composite.add(new RemoveTableNameComposite(environment,
					criteriaBean, resultBean, funBeans, scan));

			composite.add(new ColumnComposite(environment, criteriaBean,
					resultBean, funBeans, scan));

			composite.add(new TableComposite(environment, criteriaBean,
					resultBean, funBeans, scan));

			// This sink is not added to the director; the aggregation composite receives it as its
			// output. Its files go into the same HDFS folder as the criteria file.
			FileSinkComposite fileSink = new FileSinkComposite(environment,
					criteriaBean, resultBean, scan);
			fileSink.setTempDirectoryName(request.getHdfsDirectoryName());
			
			// The sink treats 0 as a page size of 100000 rows.
			fileSink.setResultBeanDataSize(request.getResultBeanDataSize());

			// DISTINCT without GROUP BY uses SingleDistinctComposite, and neither uses
			// NotGroupByComposite. Any GROUP BY uses GroupByComposite, whatever the distinct flag
			// says. For example, "SELECT DISTINCT a" takes the first branch, and "SELECT a,
			// count(b) ... GROUP BY a" takes the last.
			if (criteriaBean.getGroupByColumns().size() == 0
					&& criteriaBean.getIsDistinct()) {
				SingleDistinctComposite singleDistinctComposite = new SingleDistinctComposite(
						fileSink, environment, criteriaBean, resultBean,
						funBeans, scan);
				singleDistinctComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				composite.add(singleDistinctComposite);
			} else if (criteriaBean.getGroupByColumns().size() == 0) {
				NotGroupByComposite notGroupByComposite = new NotGroupByComposite(
						fileSink, environment, criteriaBean, resultBean,
						funBeans, scan);
				notGroupByComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				composite.add(notGroupByComposite);
			} else {
				GroupByComposite groupByComposite = new GroupByComposite(
						fileSink, environment, criteriaBean, resultBean,
						funBeans, scan);
				groupByComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				composite.add(groupByComposite);
			}

			// Set after StarComposite, so the heads match the expanded result columns. The file
			// sink copies these heads into every page.
			resultBean.setResultHeads(criteriaBean.getResultColumns());

			composite.operation();

			// The list names every page file the sink wrote, in write order, such as dir/region1-1
			// and dir/region1-2.
			response = CoprocessorFirstResponse.newBuilder()
					.addAllResult(fileSink.getTempFiles()).build();

			// The callback runs only on success; a failure is reported only through the
			// controller.
			done.run(response);
		} catch (Exception e) {
			// a failed query is reported at once, not retried by the client
			ResponseConverter.setControllerException(controller, new DoNotRetryIOException(e));
		}
	}

	/**
	 * The second phase merges the files written by the first. It answers with the column header
	 * produced by the relay point.
	 */
	@Override
	public void relqyResultBean(RpcController controller,
			CoprocessorSecondRequest request,
			RpcCallback<CoprocessorSecondResponse> done) {
		CoprocessorSecondResponse response = null;
		try {
			Configuration config = env.getConfiguration();
			// the query's folder and CriteriaBean file as sent, else those of the last phase 1 here
			String directoryName = request.hasHdfsDirectoryName() ? request
					.getHdfsDirectoryName() : hdfsDirectoryName;
			String fileName = request.hasHdfsFileName() ? request
					.getHdfsFileName() : hdfsFileName;
			CriteriaBean criteriaBean = this.getCriteriaBeantoInstance(
					directoryName, fileName);
			// the same result columns as phase 1
			new StarComposite(env, criteriaBean, null, null).operation();

			String relayClassName = request.getRelayStationClassName();
			
			logger.info("use relay station class name:"+relayClassName);

			// Protobuf string getters return an empty string for an unset field, so an empty name
			// selects the default relay class.
			if (relayClassName == null || relayClassName.equals("")) {
				relayClassName = BaseHiveQLRelayPoint.class.getName();
			}

			// Loading with initialize=false through this class's loader and checking the supertype
			// first means no static initializer of an unrelated class runs.
			Class<?> relayClass = Class.forName(relayClassName, false,
					BaseHiveQLEndpoint.class.getClassLoader());
			if (!AbstractBaseHiveQLRelayPoint.class.isAssignableFrom(relayClass)) {
				throw new IllegalArgumentException("Relay station class "
						+ relayClassName + " does not extend "
						+ AbstractBaseHiveQLRelayPoint.class.getName());
			}

			// getConstructor finds only a public (Configuration, CriteriaBean) constructor; a
			// subclass without one fails here with NoSuchMethodException.
			Constructor relayPointCons = relayClass
					.getConstructor(
							new Class[] { Configuration.class,
									CriteriaBean.class });
			AbstractBaseHiveQLRelayPoint callRelayPoint = (AbstractBaseHiveQLRelayPoint) relayPointCons
					.newInstance(config, criteriaBean);
			// Written straight to the field, before executeRelayResultBean uses the relay point.
			callRelayPoint.bigResultMapDataSize = request.getBigResultMapDataSize();

			String header = callRelayPoint.executeRelayResultBean(
					directoryName, request.getFilePathNamesList(),
					request.getTempMRFileName());

			response = CoprocessorSecondResponse.newBuilder()
					.setColumnHeader(header).build();
			done.run(response);
		} catch (Exception e) {
			ResponseConverter.setControllerException(controller, new DoNotRetryIOException(e));
		}
	}

	/**
	 * The results are pushed to the data-deliver service instead of written to files, and the
	 * reply is only a finish flag.
	 */
	@Override
	public void getSqlQueryResultInMemory(RpcController controller,
			CoprocessorFirstInMemoryRequest request,
			RpcCallback<CoprocessorFirstInMemoryResponse> done) {
		CoprocessorFirstInMemoryResponse response = null;
		try {
			// One listener is shared by the aggregation composite and this method; the method
			// blocks on its monitor until all deliveries report.
			final RpcThreadListener rpcThreadListener = new RpcThreadListener();
			CriteriaBean criteriaBean = this
					.getCriteriaBeantoInstance(request);
			ResultBean resultBean = new ResultBean();

			Scan scan = new Scan();
			scan.setCaching(50000);
			scan.setStartRow(Bytes.toBytes(request.getStartRowKey()));
			scan.setStopRow(Bytes.toBytes(request.getStopRowKey()));
			for (String hbaseColumn : request.getHbaseColumnsList()) {
				String[] columnArr = hbaseColumn.split(":");
				scan.addColumn(Bytes.toBytes(columnArr[0]),
						Bytes.toBytes(columnArr[1]));
			}

			RegionCoprocessorEnvironment environment = env;

			AbstractComposite composite = new CompositeDirector(
					environment, criteriaBean, resultBean, scan);

			// as in getSqlQueryResult: "*" with a GROUP BY becomes the group-by columns
			new StarComposite(environment, criteriaBean, resultBean, scan).operation();

			ColumnFunctionUsageBean[] funBeans = new ColumnFunctionUsageBean[criteriaBean
					.getResultColumns().size()];

			composite.add(new RemoveTableNameComposite(environment,
					criteriaBean, resultBean, funBeans, scan));

			composite.add(new ColumnComposite(environment, criteriaBean,
					resultBean, funBeans, scan));

			composite.add(new TableComposite(environment, criteriaBean,
					resultBean, funBeans, scan));
			
			// The output target is the host and port from the request; the same address is also
			// set on the chosen aggregation composite.
			RPCOutputComposite rpcOutput = new RPCOutputComposite(
					environment, criteriaBean, request.getDataDeliverServiceAddress(),request.getDataDeliverServicePort(), resultBean, scan, null);

			if (criteriaBean.getGroupByColumns().size() == 0
					&& criteriaBean.getIsDistinct()) {
				SingleDistinctComposite singleDistinctComposite = new SingleDistinctComposite(
						rpcOutput, environment, criteriaBean, resultBean,
						funBeans, scan, rpcThreadListener);
				singleDistinctComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				singleDistinctComposite.setDataDeliverServiceAddress(request.getDataDeliverServiceAddress());
				singleDistinctComposite.setDataDeliverServicePort(request.getDataDeliverServicePort());
				composite.add(singleDistinctComposite);
			} else if (criteriaBean.getGroupByColumns().size() == 0) {
				NotGroupByComposite notGroupByComposite = new NotGroupByComposite(
						rpcOutput, environment, criteriaBean, resultBean,
						funBeans, scan, rpcThreadListener);
				notGroupByComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				notGroupByComposite.setDataDeliverServiceAddress(request.getDataDeliverServiceAddress());
				notGroupByComposite.setDataDeliverServicePort(request.getDataDeliverServicePort());
				composite.add(notGroupByComposite);
			} else {
				GroupByComposite groupByComposite = new GroupByComposite(
						rpcOutput, environment, criteriaBean, resultBean,
						funBeans, scan, rpcThreadListener);
				groupByComposite.setResultBeanDataSize(request.getResultBeanDataSize());
				groupByComposite.setDataDeliverServiceAddress(request.getDataDeliverServiceAddress());
				groupByComposite.setDataDeliverServicePort(request.getDataDeliverServicePort());
				composite.add(groupByComposite);
			}

			resultBean.setResultHeads(criteriaBean.getResultColumns());
			composite.operation();

			// block until every outgoing RPC delivery has reported back
			synchronized (rpcThreadListener) {
				// The loop rechecks isAllComplete after each wake, so an early or spurious wake
				// only waits again. wait() has no timeout and holds this RPC handler until it is
				// notified.
				while (!rpcThreadListener.isAllComplete()) {
					logger.info("No all RPC calls return on "
							+ environment.getRegion().getRegionInfo().getRegionNameAsString()
							+ ", just wait...");
					rpcThreadListener.wait();
				}
			}
			// Runs only after the wait ends. An exception it raises goes to the catch below, so
			// FINISH is not sent.
			rpcThreadListener.throwFailure();
			logger.info("Coprocessor done "
					+ environment.getRegion().getRegionInfo().getRegionNameAsString()
					+ ", " + System.currentTimeMillis());

			// "FINISH" is the only content of a successful reply.
			response = CoprocessorFirstInMemoryResponse.newBuilder()
					.setFinishFlag("FINISH").build();
			done.run(response);

		} catch (Exception e) {
			// not to be retried: a second run would deliver again the rows that did arrive
			ResponseConverter.setControllerException(controller, new DoNotRetryIOException(e));
		}
	}

}
