package com.welderio.hadoop.rpc.deliver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;

import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.welderio.hadoop.rpc.protos.HareDataDeliverProtos.DataDeliverService;
import com.welderio.hadoop.rpc.protos.HareDataDeliverProtos.DeliverBlockRequestProto;
import com.welderio.hadoop.rpc.protos.HareDataDeliverProtos.DeliverBlockResponseProto;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.rpc.DataBlockTransfer;

/**
 * The data deliver server: the regions send it their result rows (RPCOutputComposite through
 * DataDeliverPBClientImpl), it decodes each block and keeps the rows, one ResultBean per block,
 * under the request id (the SQL text of the query) until its caller takes them.
 */
public class DataDeliverServer implements DataDeliverProtocolPB, Closeable {

	private final Map<String, List<ResultBean>> received = new HashMap<String, List<ResultBean>>();
	private final RPC.Server server;

	/** Starts serving on the address and port given; port 0 takes a free one (see getAddress). */
	public DataDeliverServer(Configuration conf, String bindAddress, int port) throws IOException {
		RPC.setProtocolEngine(conf, DataDeliverProtocolPB.class, ProtobufRpcEngine.class);
		server = new RPC.Builder(conf).setProtocol(DataDeliverProtocolPB.class)
				.setInstance(DataDeliverService.newReflectiveBlockingService(this))
				.setBindAddress(bindAddress).setPort(port).setNumHandlers(4).build();
		server.start();
	}

	public InetSocketAddress getAddress() {
		return server.getListenerAddress();
	}

	@Override
	public DeliverBlockResponseProto deliverBlock(RpcController controller, DeliverBlockRequestProto request)
			throws ServiceException {
		ResultBean rows = new ResultBean();
		try {
			rows.setResultMap(new DataBlockTransfer(request.getDataBlocksList()).decode());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		synchronized (received) {
			List<ResultBean> blocks = received.get(request.getReqId());
			if (blocks == null) {
				blocks = new ArrayList<ResultBean>();
				received.put(request.getReqId(), blocks);
			}
			blocks.add(rows);
		}
		return DeliverBlockResponseProto.getDefaultInstance();
	}

	/** Hands over and forgets the blocks received for a request id: an empty list if none came. */
	public List<ResultBean> takeRows(String reqId) {
		synchronized (received) {
			List<ResultBean> blocks = received.remove(reqId);
			return blocks == null ? new ArrayList<ResultBean>() : blocks;
		}
	}

	public void close() {
		server.stop();
	}
}
