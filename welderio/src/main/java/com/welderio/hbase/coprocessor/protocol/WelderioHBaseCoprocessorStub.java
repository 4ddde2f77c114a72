/*
 * Each typed method goes through call, which serializes the Scan, sends it on the blocking channel
 * and returns the response's list of doubles. pair and getStd then shape that list into the Pair
 * the interface promises. The generated service stub built from the same channel supplies the
 * method descriptors and backs the generic Service methods.
 */
package com.welderio.hbase.coprocessor.protocol;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.AggregateRequest;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.AggregateResponse;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.WelderioAggregateService;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Pair;

/**
 * The client side of WelderioHBaseCoprocessorProtocol for one region: each method sends its Scan
 * (and datatype) as the rpc of the same name and rebuilds the Pair from the numbers returned.
 */
class WelderioHBaseCoprocessorStub implements WelderioHBaseCoprocessorProtocol {

    private final WelderioAggregateService service;
    private final BlockingRpcChannel channel;

    /**
     * The channel must also be a BlockingRpcChannel, or the cast throws ClassCastException and no
     * stub is built.
     */
    WelderioHBaseCoprocessorStub(RpcChannel channel) {
        this.service = WelderioAggregateService.newStub(channel);
        this.channel = (BlockingRpcChannel) channel;
    }

    /**
     * method is looked up by name in the service descriptor, so it must match the rpc name
     * exactly. A null datatype leaves the field unset in the request rather than sending an empty
     * string.
     */
    private List<Double> call(String method, Scan scan, String datatype) throws IOException {
        AggregateRequest.Builder request = AggregateRequest.newBuilder()
                .setScan(ProtobufUtil.toScan(scan).toByteString());
        if (datatype != null) {
            request.setDatatype(datatype);
        }
        try {
            return ((AggregateResponse) channel.callBlockingMethod(
                    getDescriptorForType().findMethodByName(method), null, request.build(),
                    AggregateResponse.getDefaultInstance())).getValueList();
        } catch (ServiceException e) {
            // ServiceException is unwrapped into the IOException that the interface methods
            // declare.
            throw ProtobufUtil.getRemoteException(e);
        }
    }

    /**
     * Reads only the first two values; a response with fewer than two throws
     * IndexOutOfBoundsException.
     */
    private static Pair<Double, Double> pair(List<Double> values) {
        return new Pair<Double, Double>(values.get(0), values.get(1));
    }

    public double getRowCount(Scan scan) throws IOException {
        // Only the first returned value is used, and no datatype is sent.
        return call("getRowCount", scan, null).get(0);
    }

    public Pair<Double, Double> getSum(Scan scan) throws IOException {
        // The Scan-only forms delegate with a null datatype, so their requests carry no datatype
        // field.
        return getSum(scan, null);
    }

    public Pair<Double, Double> getMin(Scan scan) throws IOException {
        return getMin(scan, null);
    }

    public Pair<Double, Double> getMax(Scan scan) throws IOException {
        return getMax(scan, null);
    }

    public Pair<Double, Double> getAvg(Scan scan) throws IOException {
        return getAvg(scan, null);
    }

    public Pair<Pair<Double, Double>, Double> getStd(Scan scan) throws IOException {
        return getStd(scan, null);
    }

    public Pair<Double, Double> getSum(Scan scan, String datatype) throws IOException {
        return pair(call("getSum", scan, datatype));
    }

    public Pair<Double, Double> getMin(Scan scan, String datatype) throws IOException {
        return pair(call("getMin", scan, datatype));
    }

    public Pair<Double, Double> getMax(Scan scan, String datatype) throws IOException {
        return pair(call("getMax", scan, datatype));
    }

    public Pair<Double, Double> getAvg(Scan scan, String datatype) throws IOException {
        return pair(call("getAvg", scan, datatype));
    }

    public Pair<Pair<Double, Double>, Double> getStd(Scan scan, String datatype) throws IOException {
        // Expects at least three values: the first two form the inner Pair and the third is the
        // outer second. For example [10.0, 4.0, 2.0] gives ((10.0, 4.0), 2.0).
        List<Double> values = call("getStd", scan, datatype);
        return new Pair<Pair<Double, Double>, Double>(pair(values), values.get(2));
    }

    public Descriptors.ServiceDescriptor getDescriptorForType() {
        return service.getDescriptorForType();
    }

    /**
     * The generic Service methods pass straight to the asynchronous stub; the typed methods above
     * use the blocking channel instead.
     */
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request,
            RpcCallback<Message> done) {
        service.callMethod(method, controller, request, done);
    }

    public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
        return service.getRequestPrototype(method);
    }

    public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
        return service.getResponsePrototype(method);
    }
}
