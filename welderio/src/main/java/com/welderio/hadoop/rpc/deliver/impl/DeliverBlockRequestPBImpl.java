/*
 * Wraps a mutable DeliverBlockRequestProto builder. Setters change it in place, and getProto
 * builds a new immutable message from its current state, so later setter calls never alter
 * messages already built.
 */
package com.welderio.hadoop.rpc.deliver.impl;

import java.util.List;

import com.welderio.hadoop.rpc.deliver.DeliverBlockRequest;
import com.welderio.hadoop.rpc.protos.HareDataDeliverProtos.DeliverBlockRequestProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.DataBlockProto;

/**
 * A {@link DeliverBlockRequest} kept as its protobuf message.
 */
public class DeliverBlockRequestPBImpl implements DeliverBlockRequest {

	private DeliverBlockRequestProto.Builder builder;

	public DeliverBlockRequestPBImpl() {
		builder = DeliverBlockRequestProto.newBuilder();
	}

	public DeliverBlockRequestPBImpl(DeliverBlockRequestProto proto) {
		builder = proto.toBuilder();
	}

	public DeliverBlockRequestProto getProto() {
		return builder.build();
	}

	public String getReqId() {
		// A missing id reads as null rather than the protobuf default of an empty string.
		return builder.hasReqId() ? builder.getReqId() : null;
	}

	public void setReqId(String reqId) {
		if (reqId == null) {
			builder.clearReqId();
		} else {
			builder.setReqId(reqId);
		}
	}

	public List<DataBlockProto> getDataBlocks() {
		return builder.getDataBlocksList();
	}

	public void setDataBlocks(List<DataBlockProto> dataBlocks) {
		// Clearing first makes this a replacement, not an append.
		builder.clearDataBlocks();
		builder.addAllDataBlocks(dataBlocks);
	}
}
