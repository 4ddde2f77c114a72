package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.HareQLConfiguration;
import com.welderio.hadoop.rpc.deliver.DeliverBlockRequest;
import com.welderio.hadoop.rpc.deliver.impl.DeliverBlockRequestPBImpl;
import com.welderio.hadoop.rpc.deliver.impl.pb.client.DataDeliverPBClientImpl;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.rpc.DataBlockTransfer;
import com.welderio.hbase.coprocessor.rpc.RpcThreadListener;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link RPCOutputComposite} is a single output composite to transfer data block 
 * from HBase to Hive.
 *
 */
public class RPCOutputComposite extends AbstractComposite implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(RPCOutputComposite.class);
  private String threadName;
  private String dataDeliverServiceAddress;
  private String dataDeliverServicePort;
  private RpcThreadListener listener;
  private Configuration config;
  
  /**
   * Instantiates a new RPC output composite.
   *
   * @param environment the HBase environment
   * @param criteriaBean the criteria bean
   * @param dataDeliverServiceAddress the data deliver service address
   * @param dataDeliverServicePort the data deliver service port
   * @param resultBean the result bean
   * @param scan the HBase scan object
   * @param listener the rpc thread listener
   */
  public RPCOutputComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean, String dataDeliverServiceAddress, String dataDeliverServicePort, ResultBean resultBean, Scan scan, RpcThreadListener listener) {
    super(environment, criteriaBean, resultBean, scan);
    this.config = this.environment.getConfiguration();
    this.listener = listener;
    this.dataDeliverServiceAddress = dataDeliverServiceAddress;
    this.dataDeliverServicePort = dataDeliverServicePort;
  }

  /**
   * Instantiates a new RPC output composite.
   *
   * @param config the HBase configuration, whose data deliver service address and port name the server
   * @param criteriaBean the criteria bean
   * @param resultBean the result bean
   * @param scan the HBase scan object
   * @param threadName the thread name
   * @param listener the rpc thread listener
   */
  public RPCOutputComposite(Configuration config, CriteriaBean criteriaBean , ResultBean resultBean, Scan scan, String threadName, RpcThreadListener listener) {
    super(null, criteriaBean, resultBean, scan);
    this.config = config;
    this.threadName = threadName;
    this.listener = listener;
    this.dataDeliverServiceAddress = config.get(HareQLConfiguration.DATADELIVERSERVICEADDRESS);
    this.dataDeliverServicePort = config.get(HareQLConfiguration.DATADELIVERSERVICEPORT);
  }

  @Override
  public void operation() {
    // The thread is created first but started only after the listener count is raised. That way
    // the count already includes this transfer when run() begins, and run() lowers it again in its
    // finally block.
    Thread thread = new Thread(this);
    logger.info("this.listener " + listener);
    listener.increaseRpcThreadCount();
    thread.start();
  }

  /**
   * The method is an implementation of the Runnable interface. It will create a data block 
   * and transfer the data block to Hive server.
   */
  public void run() {
    DataDeliverPBClientImpl client = null;
    try {
      logger.info("start to create Client instance");
      // The port arrives as a string. A non-numeric value throws here and ends in the catch below,
      // which still reaches the finally block.
      client = new DataDeliverPBClientImpl(1L, new InetSocketAddress(dataDeliverServiceAddress, Integer.valueOf(dataDeliverServicePort)), this.config);
      logger.info("finish to create Client instance");
      DataBlockTransfer transfer = new DataBlockTransfer(resultBean.getResultMap());
      List<HareDeliverBlockProtos.DataBlockProto> blocks = transfer.encode();
      DeliverBlockRequest request = new DeliverBlockRequestPBImpl();
      // The SQL text of the query serves as the request id.
      request.setReqId(criteriaBean.getExecuteSql());
      request.setDataBlocks(blocks);
      logger.info("send request");
      client.deliverBlock(request);
      logger.info("end request");
      logger.info("MAP SIZE:" + resultBean.getResultMap().size() + "    " + "RUN THREAD FINISH:" + threadName);
    } catch (Exception e) {
      logger.info(e.getMessage());
      // The caller of operation() returned as soon as the thread started: the listener carries the
      // failure to the endpoint, which then answers with an error instead of FINISH.
      listener.fail(e);
    } finally {
      if (client != null) {
        client.close();
      }
      logger.info(System.currentTimeMillis() + "");
      // Runs on success and on failure alike, so each increase made in operation() is matched by
      // exactly one decrease.
      listener.decreaseRpcThreadCount();
    }
  }

}
