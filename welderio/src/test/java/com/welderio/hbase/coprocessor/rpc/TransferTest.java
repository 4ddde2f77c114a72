/*
 * Round-trip tests for the coprocessor RPC transfer classes: each value is encoded, decoded and
 * compared with its original, mostly by class and toString. The first test covers the criteria,
 * connection and job configuration encodings of QueryBlockTransfer. The second builds two rows
 * holding every cell kind and encodes them with DataBlockTransfer into protobuf blocks. It then
 * serializes each block to bytes and parses it back, decodes the result and checks class, text and
 * extracted values cell by cell.
 */
package com.welderio.hbase.coprocessor.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.DataBlockProto;
import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.KerberosPrincipal;
import com.welderio.xml.coder.HareXMLCoderTest;

public class TransferTest {

	@Test
	public void queryBlockCarriesCriteriaConnectionAndJobConf() throws Exception {
		QueryBlockTransfer transfer = new QueryBlockTransfer();
		CriteriaBean bean = HareXMLCoderTest.sampleCriteria();
		// encodeCriteriaBean takes a list, so the bean is wrapped in a one-element list and get(0)
		// takes back the only decoded bean.
		CriteriaBean read = transfer.decodeCriteriaBean(transfer.encodeCriteriaBean(Arrays.asList(bean))).get(0);
		assertEquals(bean.toString(), read.toString());
		assertEquals(bean.getResultColumns(), read.getResultColumns());
		assertEquals(bean.getGroupByColumns(), read.getGroupByColumns());

		Connection connection = new Connection("zk", "2181");
		connection.setName("cluster");
		connection.setNameNodeHostPort("hdfs://nn:8020");
		connection.setRmAddressHostPort("rm:8032");
		// Seven distinct values let the checks below tell the fields apart: "a" must come back as
		// the HBase master principal and "g" as the YARN node manager principal.
		connection.setKerberosPrincipal(new KerberosPrincipal("a", "b", "c", "d", "e", "f", "g"));
		Connection readConnection = transfer.decodeConnection(transfer.encodeConnection(connection));
		assertEquals(connection.toString(), readConnection.toString());
		assertEquals("rm:8032", readConnection.getRmAddressHostPort());
		// The job tracker address was never set and must decode as null.
		assertNull(readConnection.getJobTrackerHostPort());
		assertEquals("a", readConnection.getKerberosPrincipal().getHbaseMasterPrincipal());
		assertEquals("g", readConnection.getKerberosPrincipal().getYarnNodeMgrPrincipal());

		QueryJobConf jobConf = new QueryJobConf();
		jobConf.setDataDeliverServiceAddress("localhost");
		jobConf.setDataDeliverServicePort("9999");
		QueryJobConf readJobConf = transfer.decodeJobConf(transfer.encodeJobConf(jobConf));
		assertEquals("localhost", readJobConf.getDataDeliverServiceAddress());
		assertEquals("9999", readJobConf.getDataDeliverServicePort());
		// The deliver block size was never set, so it must also decode as null.
		assertNull(readJobConf.getDeliverBlockSize());
	}

	@Test
	public void dataBlocksCarryEveryCellType() throws Exception {
		// Mixed integer and decimal input: 2.5 + 4 gives 6.5, checked after decoding.
		SumCell sum = new SumCell();
		sum.addValue("2.5");
		sum.addValue("4");
		AvgCell avg = new AvgCell();
		avg.addValue("3");
		avg.addValue("5");
		CountCell count = new CountCell();
		count.addValue("x");
		DistinctCell distinct = new DistinctCell();
		distinct.addValue("a");
		distinct.addValue("b");
		MaxCell max = new MaxCell();
		max.addValue("7");
		MinCell min = new MinCell();
		min.addValue("7");
		ValueCellByteArray bytes = new ValueCellByteArray();
		bytes.setValue("raw");
		ValueCellNumber number = new ValueCellNumber();
		number.setValue("42");
		// This string cell and emptyMin are given no value, so empty cells are carried too; both
		// must read back as null.
		ValueCellString string = new ValueCellString();
		MinCell emptyMin = new MinCell();
		// The combination bean holds a sum cell of its own. The combination cell's temp list mixes
		// that bean with an operator and a constant, so nested cells and plain strings must both
		// survive.
		CombinationBean combination = new CombinationBean(new ArrayList<String>(Arrays.asList("sum")), "f:a");
		SumCell inner = new SumCell();
		inner.addValue("1");
		combination.setCells(new ArrayList<HareCell>(Arrays.<HareCell>asList(inner)));
		CombinationCell combin = new CombinationCell();
		combin.setTemp(new ArrayList<Object>(Arrays.<Object>asList(combination, "+", "2")));
		combin.setFinish(true);

		// Eleven cells across two rows, six in row1 and five in row2, cover every cell type
		// imported here.
		Map<String, List<HareCell>> rows = new LinkedHashMap<String, List<HareCell>>();
		rows.put("row1", Arrays.<HareCell>asList(sum, avg, count, distinct, max, min));
		rows.put("row2", Arrays.<HareCell>asList(bytes, number, string, combin, emptyMin));

		List<DataBlockProto> blocks = new DataBlockTransfer(rows).encode();
		List<DataBlockProto> sent = new ArrayList<DataBlockProto>();
		for (DataBlockProto block : blocks) {
			// Each block goes through toByteArray and parseFrom, so decoding sees only what
			// protobuf serialization keeps, not the objects built in memory.
			sent.add(DataBlockProto.parseFrom(block.toByteArray()));
		}
		Map<String, List<HareCell>> read = new DataBlockTransfer(sent).decode();

		assertEquals(rows.keySet(), read.keySet());
		for (String key : rows.keySet()) {
			assertEquals(rows.get(key).size(), read.get(key).size());
			for (int i = 0; i < rows.get(key).size(); i++) {
				HareCell expected = rows.get(key).get(i);
				HareCell actual = read.get(key).get(i);
				// Cells are compared by position, so the order within a row must survive the round
				// trip as well as class and text.
				assertEquals(expected.getClass(), actual.getClass());
				assertEquals(expected.toString(), actual.toString());
			}
		}
		// The sum of 2.5 and 4 comes back as "6.5".
		assertEquals("6.5", read.get("row1").get(0).extractValue());
		assertNull(((ValueCellString) read.get("row2").get(2)).getValue());
		assertNull(read.get("row2").get(4).extractValue());
		CombinationCell readCombin = (CombinationCell) read.get("row2").get(3);
		assertEquals("+", readCombin.getTemp().get(1));
		// The sum cell nested inside the combination bean still extracts "1".
		assertEquals("1", ((CombinationBean) readCombin.getTemp().get(0)).getCells().get(0).extractValue());
	}
}
