/*
 * Plain holder of five string settings: an HBase client retry count, an RPC timeout, a
 * data-deliver service address and port, and a deliver block size, with no parsing or validation.
 */
package com.welderio.hbase.coprocessor.rpc;

public class QueryJobConf {

    private String hbaseClientRetryNum;
    private String hbaseRpcTimeout;
    private String dataDeliverServiceAddress;
    private String dataDeliverServicePort;
    /**
     * Kept as text like the rest; turning it into a number is left to the code that reads it.
     */
    private String deliverBlockSize;
    /**
     * The standard HBase configuration key names for the client retry count and RPC timeout. They
     * are static constants, separate from the per-instance values above, and no setter touches
     * them.
     */
    public static final String hbaseClientRetryNumber = "hbase.client.retries.number";
    public static final String hbaseRpcTimeOut = "hbase.rpc.timeout";

    public String getHbaseClientRetryNum() {
        return hbaseClientRetryNum;
    }

    public void setHbaseClientRetryNum(String hbaseClientRetryNum) {
        this.hbaseClientRetryNum = hbaseClientRetryNum;
    }

    public String getHbaseRpcTimeout() {
        return hbaseRpcTimeout;
    }

    public void setHbaseRpcTimeout(String hbaseRpcTimeout) {
        this.hbaseRpcTimeout = hbaseRpcTimeout;
    }

    public String getDataDeliverServiceAddress() {
        return dataDeliverServiceAddress;
    }

    public void setDataDeliverServiceAddress(String dataDeliverServiceAddress) {
        this.dataDeliverServiceAddress = dataDeliverServiceAddress;
    }

    public String getDataDeliverServicePort() {
        return dataDeliverServicePort;
    }

    public void setDataDeliverServicePort(String dataDeliverServicePort) {
        this.dataDeliverServicePort = dataDeliverServicePort;
    }

    public String getDeliverBlockSize() {
        return deliverBlockSize;
    }

    public void setDeliverBlockSize(String deliverBlockSize) {
        this.deliverBlockSize = deliverBlockSize;
    }
}
