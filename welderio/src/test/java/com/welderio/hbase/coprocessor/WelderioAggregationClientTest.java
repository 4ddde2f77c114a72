/*
 * Starts one HBase mini cluster for the whole class and checks the aggregation client against it:
 * each aggregate merged over both regions, the text and datatype forms, the failure on a scan that
 * matches nothing, and a log-level change on a loaded endpoint. The tests share the static table
 * and client, and only the last one changes state, a logger level.
 */
package com.welderio.hbase.coprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welderio.hbase.coprocessor.endpoint.LogLevelModifierEndpoint;
import com.welderio.hbase.coprocessor.endpoint.WelderioHBaseCoprocessorEndpoint;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One mini cluster with both endpoints registered; table "agg" is split at "m", so rows a-d sit in
 * one region and w-z in the other. f:v holds the values as text, f:l the same values as longs.
 * Values 2,4,4,4 | 5,5,7,9: count 8, sum 40, min 2, max 9, avg 5, population std 2.
 */
public class WelderioAggregationClientTest {

    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    private static final TableName TABLE = TableName.valueOf("agg");
    private static final byte[] F = Bytes.toBytes("f");
    private static WelderioAggregationClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        // The endpoints go into the configuration before startMiniCluster, so every region opened
        // afterwards loads them.
        UTIL.getConfiguration().set("hbase.coprocessor.region.classes",
                WelderioHBaseCoprocessorEndpoint.class.getName() + "," + LogLevelModifierEndpoint.class.getName());
        UTIL.startMiniCluster();
        HTable table = UTIL.createTable(TABLE, new byte[][] {F}, new byte[][] {Bytes.toBytes("m")});
        String[] rows = {"a", "b", "c", "d", "w", "x", "y", "z"};
        long[] values = {2, 4, 4, 4, 5, 5, 7, 9};
        for (int i = 0; i < rows.length; i++) {
            Put put = new Put(Bytes.toBytes(rows[i]));
            // f:v gets the number as decimal text, and f:l gets Bytes.toBytes(long), the 8-byte
            // big-endian form that the LONG datatype test reads back.
            put.add(F, Bytes.toBytes("v"), Bytes.toBytes(String.valueOf(values[i])));
            put.add(F, Bytes.toBytes("l"), Bytes.toBytes(values[i]));
            table.put(put);
        }
        table.close();
        // Guards the premise of every test: with a single region, merging partial results across
        // regions would go untested.
        assertEquals(2, UTIL.getHBaseCluster().getRegions(TABLE).size());
        client = new WelderioAggregationClient(UTIL.getConfiguration());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    private static Scan scan(String qualifier) {
        return new Scan().addColumn(F, Bytes.toBytes(qualifier));
    }

    @Test
    public void aggregatesOverBothRegions() throws Throwable {
        String t = TABLE.getNameAsString();
        // The last argument is the delta for the double comparison; 0 demands an exact result.
        assertEquals(8, client.rowCount(t, scan("v")), 0);
        assertEquals(40, client.sum(t, scan("v")), 0);
        assertEquals(2, client.min(t, scan("v")), 0);
        assertEquals(9, client.max(t, scan("v")), 0);
        assertEquals(5, client.avg(t, scan("v")), 0);
        // Squared deviations from 5 are 9,1,1,1,0,0,4,16, summing 32; 32/8 = 4 gives 2, while the
        // sample form sqrt(32/7) ≈ 2.14 would fail.
        assertEquals(2, client.std(t, scan("v")), 1e-9);
    }

    @Test
    public void datatypeForm() throws Throwable {
        String t = TABLE.getNameAsString();
        String type = WelderioAggregationClient.LONG;
        // These are the same figures as the text column, so decoding longs must agree with parsing
        // text.
        assertEquals(40, client.sum(t, scan("l"), type), 0);
        assertEquals(2, client.min(t, scan("l"), type), 0);
        assertEquals(9, client.max(t, scan("l"), type), 0);
        assertEquals(5, client.avg(t, scan("l"), type), 0);
        assertEquals(2, client.std(t, scan("l"), type), 1e-9);
    }

    @Test
    public void emptyScanThrowsButCountsZero() throws Throwable {
        final String t = TABLE.getNameAsString();
        // No row has a qualifier "none", so the scan finds no cells in either region.
        final Scan empty = scan("none");
        // The count of nothing is 0, while every other aggregate throws; the message is read from
        // each exception's cause, so an exception thrown without a cause would fail the test.
        assertEquals(0, client.rowCount(t, empty), 0);
        List<Exception> errors = Arrays.asList(
                assertThrows(Exception.class, () -> client.sum(t, empty)),
                assertThrows(Exception.class, () -> client.max(t, empty)),
                assertThrows(Exception.class, () -> client.min(t, empty)),
                assertThrows(Exception.class, () -> client.avg(t, empty)),
                assertThrows(Exception.class, () -> client.std(t, empty)));
        for (Exception e : errors) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("does not have data"));
        }
    }

    @Test
    public void changeLogLevelOnLoadedEndpoint() throws Exception {
        HRegion region = UTIL.getHBaseCluster().getRegions(TABLE).get(0);
        // The endpoint instance is looked up on the region's coprocessor host and called directly,
        // not over RPC.
        LogLevelModifierEndpoint endpoint = (LogLevelModifierEndpoint) region.getCoprocessorHost()
                .findCoprocessor(LogLevelModifierEndpoint.class.getName());
        endpoint.changeLogLevel("com.welderio.hbase.coprocessor.function", "ERROR");
        // The mini cluster runs in this JVM, so the log4j logger the endpoint changed is the one
        // read here.
        assertEquals(Level.ERROR, LogManager.getLogger("com.welderio.hbase.coprocessor.function").getLevel());
    }
}
