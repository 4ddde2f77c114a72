package com.welderio.hadoop.rpc.deliver;

import org.apache.hadoop.ipc.ProtocolInfo;

import com.welderio.hadoop.rpc.protos.HareDataDeliverProtos.DataDeliverService;

/**
 * The data deliver protocol as Hadoop's ProtobufRpcEngine serves and calls it.
 */
@ProtocolInfo(protocolName = "com.welderio.hadoop.rpc.deliver.DataDeliverProtocolPB", protocolVersion = 1)
public interface DataDeliverProtocolPB extends DataDeliverService.BlockingInterface {
}
