/*
 * Computes row count, sum, maximum, minimum, average and population standard deviation over the
 * rows a Scan selects in one HBase table. There are two families of methods: one lets the region
 * side read values its own way, the other forwards a datatype string with every region call. Each
 * method opens the table from the stored Configuration and sends one Batch.Call to every region.
 * It then merges the partial results on the client: counts and sums are added, extremes are folded
 * through DataTypeConvert.compare, and average and deviation are derived from the totals. Apart
 * from the Configuration, methods share no state, and every method except rowCount throws when the
 * combined row count is zero.
 */
package com.welderio.hbase.coprocessor;

import com.welderio.hbase.coprocessor.function.DataTypeConvert;
import com.welderio.hbase.coprocessor.protocol.WelderioHBaseCoprocessorProtocol;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side aggregation over an HBase table: each method runs one coprocessor call per region
 * through WelderioHBaseCoprocessorProtocol and combines the per-region partial results here. Each
 * call opens its own HTable and always closes it in finally.
 */
public class WelderioAggregationClient {
    
    private static final Logger logger = LoggerFactory.getLogger(WelderioAggregationClient.class);
    /**
     * Connection settings handed to every HTable this client opens; set once by the constructor
     * and only read afterwards.
     */
    private Configuration config;

    public static String SHORT = "SHORT";
    public static String INTEGER = "INTEGER";
    public static String FLOAT = "FLOAT";
    public static String LONG = "LONG";
    public static String DOUBLE = "DOUBLE";
    public static String STRING = "STRING";

    public WelderioAggregationClient(Configuration config) {
        this.config = config;
    }

    /**
     * Adds up each region's count as a double; unlike every other aggregate here it has no
     * empty-result check, so a scan that matches nothing returns 0.0 instead of throwing.
     */
    public double rowCount(String tableName, final Scan scan)
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient rowCount");
        HTable htable = null;
        double count = 0;

        try {
            htable = new HTable(config, tableName);
            // Null start and end keys make HBase run the call on every region of the table, so the
            // scan's own start and stop rows limit only what each region reads, not which regions
            // are asked.
            Map<byte[], Double> results = htable
                    .coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                            null, null,
                            new Batch.Call<WelderioHBaseCoprocessorProtocol, Double>() {
                                @Override
                                public Double call(
                                        WelderioHBaseCoprocessorProtocol instance)
                                        throws IOException {
                                    // The scan is captured from the enclosing method, which is why
                                    // the parameter is declared final.
                                    return instance.getRowCount(scan);
                                }
                            });

            // Results arrive keyed by region name; the keys are ignored and only the values are
            // combined.
            for (Entry<byte[], Double> entry : results.entrySet()) {
                Double keyvalues = entry.getValue();
                count += keyvalues;
            }
        } catch (Exception ex) {
            // Any failure, including an IOException from the region calls, is rethrown wrapped in
            // a plain Exception, so callers see the original only as its cause.
            throw new Exception(ex);
        } finally {
            // htable stays null when the HTable constructor itself fails, so the close must be
            // guarded.
            if (htable != null) {
                htable.close();
            }
        }
        return count;
    }

    /**
     * Each region answers with (row count, partial sum); the counts only detect an empty result,
     * while the sums give the return value. Example: regions (3, 12.0) and (2, 8.5) give 5 rows
     * and a sum of 20.5.
     */
    public double sum(String tableName, final Scan scan) throws IOException, Throwable {
        logger.info("WelderioAggregationClient sum");
        HTable htable = null;
        double sum = 0;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null, new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getSum(scan);
                            }
                        });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                sum += keyvalues.getSecond();
            }
            // Thrown inside the try, so this message also reaches the caller wrapped by the catch
            // below, as the cause of a second Exception.
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                    + " does not have data.");
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return sum;
    }

    /**
     * Region pairs have the same shape as in sum: the first element is the row count, the second
     * the region's maximum.
     */
    public double max(String tableName, final Scan scan) throws IOException, Throwable {
        logger.info("WelderioAggregationClient max");
        HTable htable = null;
        // -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double;
        // the start value must lie below any finite region maximum, including negative ones.
        double max = -Double.MAX_VALUE;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = htable.coprocessorService(
                    WelderioHBaseCoprocessorProtocol.class,
                    null, null,
                    new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double, Double>>() {
                        @Override
                        public Pair<Double, Double> call(
                                WelderioHBaseCoprocessorProtocol instance)
                                throws IOException {
                            return instance.getMax(scan);
                        }
                    });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                // Folds each region's value into the running result with the MAX mode of
                // DataTypeConvert.compare.
                max = DataTypeConvert.compare(max, keyvalues.getSecond(), DataTypeConvert.MAX);
            }
            // The fold above runs for every region whatever its count; only this combined count
            // decides whether the result is returned or replaced by an error.
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return max;
    }

    /**
     * Mirror of max: region pairs are (row count, region minimum), and the same empty-result rule
     * applies.
     */
    public double min(String tableName, final Scan scan) throws IOException, Throwable {
        logger.info("WelderioAggregationClient min");
        HTable htable = null;
        // Starts above any finite region minimum so the first region's value can replace it.
        double min = Double.MAX_VALUE;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null, new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getMin(scan);
                            }
                        });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                // Uses the MIN mode of the same helper as max, with the running value passed first
                // and the region's value second.
                min = DataTypeConvert.compare(min, keyvalues.getSecond(), DataTypeConvert.MIN);
            }
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return min;
    }

    /**
     * The pair order is reversed from sum here: the first element is the region's partial sum and
     * the second its row count.
     */
    public double avg(String tableName, final Scan scan) throws IOException, Throwable {
        logger.info("WelderioAggregationClient avg");
        HTable htable = null;
        double totalSum = 0.0;
        double totalRowCount = 0.0;
        double avg = 0.0;

        try {
            // The inner try converts failures to a wrapped Exception; the outer try exists only so
            // the table is closed whether or not that happens.
            try {
                htable = new HTable(config, tableName);

                Map<byte[], Pair<Double, Double>> results = htable.coprocessorService(
                        WelderioHBaseCoprocessorProtocol.class,
                        null, null,
                        new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getAvg(scan);
                            }
                        });

                for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                    Pair<Double, Double> keyvalues = entry.getValue();
                    totalSum += keyvalues.getFirst();
                    totalRowCount += keyvalues.getSecond();
                }
                if (totalRowCount == 0.0) {
                    throw new Exception("Table " + tableName
                            + " does not have data.");
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        // Reached only after finally and only when no exception escaped, so totalRowCount is
        // nonzero here. Example: regions (10.0, 4) and (5.0, 1) give 15.0 / 5 = 3.0.
        avg = totalSum / totalRowCount;
        return avg;
    }

    /**
     * Each region sends ((sum, sum of squares), count); the totals give the population standard
     * deviation, dividing by the row count rather than by the count minus one.
     */
    public double std(String tableName, final Scan scan) throws IOException, Throwable {
        logger.info("WelderioAggregationClient std");
        HTable htable = null;
        double totalSum = 0.0;
        double totalSumsq = 0.0;
        double totalRowCount = 0.0;
        double temp = 0.0;
        double std = 0.0;

        try {
            htable = new HTable(config, tableName);
            Map<byte[], Pair<Pair<Double, Double>, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null,
                        new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Pair<Double, Double>,Double>>(){
                            @Override
                            public Pair<Pair<Double, Double>, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getStd(scan);
                            }
                        });

            for (Entry<byte[], Pair<Pair<Double, Double>, Double>> entry : results
                    .entrySet()) {
                Pair<Pair<Double, Double>, Double> keyvalues = entry.getValue();
                totalSum += keyvalues.getFirst().getFirst();
                totalSumsq += keyvalues.getFirst().getSecond();
                totalRowCount += keyvalues.getSecond();

            }
            if (totalRowCount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }
            // (totalSum / totalRowCount) * totalSum is mean times sum, so temp is the sum of
            // squared deviations. Example: values 1, 2, 3 give sum 6, sumsq 14 and count 3, so
            // temp = 14 - 2 * 6 = 2 and std = sqrt(2 / 3) ≈ 0.816.
            temp = totalSumsq - (totalSum / totalRowCount) * totalSum;
            std = Math.sqrt(temp / totalRowCount);

        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return std;
    }

    /**
     * Same merge as the two-argument sum, with (row count, partial sum) pairs; datatype is
     * forwarded unchanged to each region's getSum call and never inspected here.
     */
    public double sum(String tableName, final Scan scan, final String datatype) 
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient sum");
        HTable htable = null;
        double sum = 0;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null, new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                // The datatype parameter is final so this anonymous class can
                                // capture it together with the scan.
                                return instance.getSum(scan,datatype);
                            }
                        });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                sum += keyvalues.getSecond();
            }
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                    + " does not have data.");
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return sum;
    }

    /**
     * Datatype-forwarding counterpart of max; the client-side fold still works on the double each
     * region returns, whatever the datatype.
     */
    public double max(String tableName, final Scan scan, final String datatype)
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient max");
        HTable htable = null;
        // Same sentinel as the two-argument max, below any finite region maximum.
        double max = -Double.MAX_VALUE;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = htable.coprocessorService(
                    WelderioHBaseCoprocessorProtocol.class,
                    null, null,
                    new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                        @Override
                        public Pair<Double, Double> call(
                                WelderioHBaseCoprocessorProtocol instance)
                                throws IOException {
                            return instance.getMax(scan,datatype);
                        }
                    });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                max = DataTypeConvert.compare(max, keyvalues.getSecond(), DataTypeConvert.MAX);

            }

            // As in max, the extreme is only reported when at least one region counted rows.
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }

        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return max;
    }

    /**
     * Datatype-forwarding counterpart of min, with (row count, region minimum) pairs and the same
     * Double.MAX_VALUE starting point.
     */
    public double min(String tableName, final Scan scan, final String datatype)
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient min");
        HTable htable = null;
        double min = Double.MAX_VALUE;
        double rowcount = 0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Double, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null, new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getMin(scan,datatype);
                            }
                        });

            for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                Pair<Double, Double> keyvalues = entry.getValue();
                rowcount += keyvalues.getFirst();
                // Same MIN fold as the two-argument min, with the running value first.
                min = DataTypeConvert.compare(min, keyvalues.getSecond(), DataTypeConvert.MIN);
            }
            if (rowcount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return min;
    }

    /**
     * Keeps avg's (sum, count) pair order, the reverse of sum's (count, sum), and its nested try
     * so the table closes even when the wrapped exception is thrown.
     */
    public double avg(String tableName, final Scan scan, final String datatype)
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient avg");
        HTable htable = null;
        double totalSum = 0.0;
        double totalRowCount = 0.0;
        double avg = 0.0;
        try {
            try {
                htable = new HTable(config, tableName);
                Map<byte[], Pair<Double, Double>> results = htable.coprocessorService(
                        WelderioHBaseCoprocessorProtocol.class, null, null,
                        new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Double,Double>>() {
                    
                            @Override
                            public Pair<Double, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getAvg(scan,datatype);
                            }
                        });

                for (Entry<byte[], Pair<Double, Double>> entry : results.entrySet()) {
                    Pair<Double, Double> keyvalues = entry.getValue();
                    totalSum += keyvalues.getFirst();
                    totalRowCount += keyvalues.getSecond();
                }
                if (totalRowCount == 0.0) {
                    throw new Exception("Table " + tableName
                            + " does not have data.");
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        // As in avg, this runs only after the count check has passed, so the division is never by
        // zero.
        avg = totalSum / totalRowCount;
        return avg;
    }

    /**
     * Same merge and formula as the two-argument std; only the region call differs, by passing
     * datatype.
     */
    public double std(String tableName, final Scan scan, final String datatype)
            throws IOException, Throwable {
        logger.info("WelderioAggregationClient std");
        HTable htable = null;
        double totalSum = 0.0;
        double totalSumsq = 0.0;
        double totalRowCount = 0.0;
        double temp = 0.0;
        double std = 0.0;

        try {
            htable = new HTable(config, tableName);

            Map<byte[], Pair<Pair<Double, Double>, Double>> results = 
                htable.coprocessorService(WelderioHBaseCoprocessorProtocol.class,
                        null, null,
                        new Batch.Call<WelderioHBaseCoprocessorProtocol, Pair<Pair<Double, Double>,Double>>() {

                            @Override
                            public Pair<Pair<Double, Double>, Double> call(
                                    WelderioHBaseCoprocessorProtocol instance)
                                    throws IOException {
                                return instance.getStd(scan,datatype);
                            }
                        });

            for (Entry<byte[], Pair<Pair<Double, Double>, Double>> entry : results
                    .entrySet()) {
                Pair<Pair<Double, Double>, Double> keyvalues = entry.getValue();
                totalSum += keyvalues.getFirst().getFirst();
                totalSumsq += keyvalues.getFirst().getSecond();
                totalRowCount += keyvalues.getSecond();
            }
            if (totalRowCount == 0.0) {
                throw new Exception("Table " + tableName
                        + " does not have data.");
            }
            // Same variance step as std: the sum of squares minus count times the squared mean,
            // since (sum / count) * sum equals count * mean * mean.
            temp = totalSumsq - (totalSum / totalRowCount) * totalSum;
            std = Math.sqrt(temp / totalRowCount);

        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (htable != null) {
                htable.close();
            }
        }
        return std;
    }
}
