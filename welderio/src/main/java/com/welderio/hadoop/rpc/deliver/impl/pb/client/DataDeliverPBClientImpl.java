/*
 * Sends request blocks to the data deliver server through a Hadoop RPC proxy that the constructor
 * opens and close releases.
 */
package com.welderio.hadoop.rpc.deliver.impl.pb.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;

import com.google.protobuf.ServiceException;
import com.welderio.hadoop.rpc.deliver.DataDeliverProtocolPB;
import com.welderio.hadoop.rpc.deliver.DeliverBlockRequest;
import com.welderio.hadoop.rpc.deliver.impl.DeliverBlockRequestPBImpl;

/**
 * The client of the data deliver server, over Hadoop protobuf RPC.
 */
public class DataDeliverPBClientImpl implements Closeable {

	private DataDeliverProtocolPB proxy;

	public DataDeliverPBClientImpl(long clientVersion, InetSocketAddress addr, Configuration conf) throws IOException {
		// The protobuf engine is registered on conf before getProxy, so the proxy speaks the same
		// wire protocol that DataDeliverServer serves.
		RPC.setProtocolEngine(conf, DataDeliverProtocolPB.class, ProtobufRpcEngine.class);
		proxy = RPC.getProxy(DataDeliverProtocolPB.class, clientVersion, addr, conf);
	}

	public void deliverBlock(DeliverBlockRequest request) throws IOException {
		try {
			// Because of the cast, only DeliverBlockRequestPBImpl requests work; any other
			// implementation throws ClassCastException.
			proxy.deliverBlock(null, ((DeliverBlockRequestPBImpl) request).getProto());
		} catch (ServiceException e) {
			// Wrapping the ServiceException keeps the failure an IOException for callers.
			throw new IOException(e);
		}
	}

	public void close() {
		if (proxy != null) {
			RPC.stopProxy(proxy);
		}
	}
}
