package com.welderio.hbase.coprocessor.protocol;

import com.google.protobuf.RpcChannel;
import com.google.protobuf.Service;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Each aggregate comes in two forms: one taking only a Scan, and one also taking a datatype
 * string. On the wire each method is the rpc of the same name in WelderioAggregateService
 * (WelderioAggregateProtocol.proto).
 */
public interface WelderioHBaseCoprocessorProtocol extends Service {

    double getRowCount(Scan scan) throws IOException;

    Pair<Double, Double> getSum(Scan scan) throws IOException;

    Pair<Double, Double> getMin(Scan scan) throws IOException;

    Pair<Double, Double> getMax(Scan scan) throws IOException;

    Pair<Double, Double> getAvg(Scan scan) throws IOException;

    /**
     * The standard deviation result nests a Pair inside the outer Pair.
     */
    Pair<Pair<Double, Double>, Double> getStd(Scan scan) throws IOException;

    Pair<Double, Double> getSum(Scan scan, String datatype) throws IOException;

    Pair<Double, Double> getMin(Scan scan, String datatype) throws IOException;

    Pair<Double, Double> getMax(Scan scan, String datatype) throws IOException;

    Pair<Double, Double> getAvg(Scan scan, String datatype) throws IOException;

    Pair<Pair<Double, Double>, Double> getStd(Scan scan, String datatype) throws IOException;

    /**
     * HBase's coprocessorService builds each region's client side by this static method of the
     * class it is given.
     */
    static WelderioHBaseCoprocessorProtocol newStub(RpcChannel channel) {
        return new WelderioHBaseCoprocessorStub(channel);
    }
}
