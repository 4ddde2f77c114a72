package com.welderio.hadoop.rpc.deliver;

import java.util.List;

import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.DataBlockProto;

/**
 * A batch of result rows sent to the data deliver server, under the id of its request.
 */
public interface DeliverBlockRequest {

	String getReqId();

	void setReqId(String reqId);

	List<DataBlockProto> getDataBlocks();

	void setDataBlocks(List<DataBlockProto> dataBlocks);
}
