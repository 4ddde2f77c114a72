/*
 * Aggregates cell values of one HBase region for a Scan and serves the results over protobuf rpc.
 * Each per-region method opens a RegionScanner and walks it row by row. It counts rows that
 * returned at least one cell and folds every numeric cell value into a sum, a minimum, a maximum
 * or a sum of squares. One family parses values as text doubles; the other, taking a datatype,
 * decodes them through DataTypeConvert.bytesToDouble. The rpc methods at the end rebuild the Scan
 * from the request, pick the family by whether a datatype is set, and return the numbers as a list
 * of doubles for this region only. start must run first, because it stores the environment every
 * scan reads its region from.
 */
package com.welderio.hbase.coprocessor.endpoint;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.welderio.hbase.coprocessor.function.DataTypeConvert;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.AggregateRequest;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.AggregateResponse;
import com.welderio.hbase.coprocessor.protocol.WelderioAggregateProtos.WelderioAggregateService;
import com.welderio.hbase.coprocessor.protocol.WelderioHBaseCoprocessorProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object is both the protobuf Service that getService hands out and the per-region
 * implementation its rpc methods call.
 */
public class WelderioHBaseCoprocessorEndpoint extends WelderioAggregateService implements WelderioHBaseCoprocessorProtocol,
		Coprocessor, CoprocessorService
{
	private static final Logger logger = LoggerFactory.getLogger(WelderioHBaseCoprocessorEndpoint.class);
    /**
     * Set only by start; every scan obtains the region from it.
     */
    private RegionCoprocessorEnvironment env;

	@Override
	public Service getService() {
		return this;
	}

	@Override
	public void start(CoprocessorEnvironment env) throws IOException {
		// Only a table region environment is accepted; loading on any other host fails with
		// CoprocessorException.
		if (env instanceof RegionCoprocessorEnvironment) {
			this.env = (RegionCoprocessorEnvironment) env;
			return;
		}
		throw new CoprocessorException("Must be loaded on a table region!");
	}

	@Override
	public void stop(CoprocessorEnvironment env) throws IOException {
	}

    /**
     * Counts rows that yield at least one cell; cell values are never read. The count is a double,
     * like the other results.
     */
    @Override
    public double getRowCount(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getRowCount");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double result = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            // next fills curVals with the next row's cells and returns false once no rows follow.
            // The do-while therefore still counts the row returned with false: rows A and B give
            // true with A, then false with B, for a count of 2. An empty region gives false with
            // no cells, for 0.
            do
            {
                done = scanner.next(curVals);
                logger.debug("curVals.size() = " + curVals.size());
                // Rows whose cells are all removed by the scan's filters add nothing.
                if(curVals.size() >0)
                {
                    result = result + 1;
                }
                // next appends to the list, so without clearing, earlier rows' cells would stay
                // and every later row would count. The other methods clear at the top of the loop
                // instead.
                curVals.clear();
            }
            while (done);
        }
        catch (Exception e)
        {
           // Scan failures leave as RuntimeException, not IOException, so the rpc methods'
           // IOException handler never sees them.
           throw new RuntimeException(e);
        }
        finally
        {
           // The scanner is closed on both normal and failing exits.
           scanner.close();
        }

        return result;
    }
    
    
    
    /**
     * Returns (rowcount, sum). A row counts when it has any cell, even if no value in it parses.
     * Rows "1.5" and "abc" give (2, 1.5).
     */
    @Override
    public Pair<Double, Double> getSum(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getSum");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	// Cleared before each next call because next appends rather than replaces.
            	curVals.clear();
                done = scanner.next(curVals);
                logger.debug("curVals.size() = " + curVals.size());
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                       // The bytes are read as UTF-8 text and parsed, so "3.5" adds 3.5. Every
                       // cell of the row is added, across all columns the scan returns.
                       sum = sum + Double.parseDouble(Bytes.toString(curVal.getValue()));
                    }
                    catch(Exception ex)
                    {
                       // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            scanner.close();
        }

        return new Pair<Double, Double>(rowcount, sum);
    }

    /**
     * Returns (rowcount, min). When no value parses, min stays Double.MAX_VALUE, which serves as
     * the "no value" mark.
     */
    @Override
    public Pair<Double, Double> getMin(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getMin");
        RegionScanner scanner = env.getRegion().getScanner(scan);

        // Starting at the largest double lets the first parsed value replace it.
        double min = Double.MAX_VALUE; // MAXIMUM
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
                curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                       double temp = Double.parseDouble(Bytes.toString(curVal.getValue()));
                       // The running minimum is whatever DataTypeConvert.compare returns in MIN
                       // mode for the new value and the current one.
                       min = DataTypeConvert.compare(temp, min, DataTypeConvert.MIN);
                    }
                    catch(Exception ex)
                    {
                       // do nothing as need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
            scanner.close();
        }
        // The region name is logged with the result so each region's contribution can be told
        // apart.
        logger.info("Minimum from this region is " + env.getRegion().getRegionInfo().getRegionNameAsString() + ": " + min);
        return new Pair<Double, Double>(rowcount, min);
    }

    /**
     * Returns (rowcount, max); with no parsed value, max stays -Double.MAX_VALUE.
     */
    @Override
    public Pair<Double, Double> getMax(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getMax");
        RegionScanner scanner = env.getRegion().getScanner(scan);

        // -Double.MAX_VALUE rather than Double.MIN_VALUE, since MIN_VALUE is the smallest positive
        // double and would beat every negative value.
        double max = -Double.MAX_VALUE; // Minimum
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                        double temp = Double.parseDouble(Bytes.toString(curVal.getValue()));
                        max = DataTypeConvert.compare(temp, max, DataTypeConvert.MAX);
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        logger.info("Maximum from this region is " + env.getRegion().getRegionInfo().getRegionNameAsString() + ": " + max);
        return new Pair<Double, Double>(rowcount, max);
    }

    /**
     * Returns (sum, rowcount), the reverse of getSum. The divisor is rows with any cell, not
     * parsed values: "2", "4" and "x" give (6, 3), an average of 2, not 3.
     */
    @Override
    public Pair<Double, Double> getAvg(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getAvg");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double rowcount = 0;
        double temp = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	curVals.clear();
                done = scanner.next(curVals);
                logger.debug("curVals.size() = " + curVals.size());
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                        temp = Double.parseDouble(Bytes.toString(curVal.getValue()));
                    	sum = sum + temp;
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        // Sum first, count second: the order the rpc getAvg sends on.
        return new Pair<Double, Double>(sum, rowcount);
    }

    /**
     * Returns ((sum, sumsq), rowcount). These allow variance as sumsq/n - (sum/n)^2: values 1 and
     * 3 give (4, 10) and 2, so 5 - 4 = 1.
     */
    @Override
    public Pair<Pair<Double,Double>, Double> getStd(Scan scan) throws IOException
    {
    	logger.info("WelderioHBaseCoprocessorEndpoint getStd");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double sumsq = 0;
        double rowcount = 0;
        double temp = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
                curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                        temp = Double.parseDouble(Bytes.toString(curVal.getValue()));
                        sum = sum + temp;
                        // A value that fails to parse adds to neither sum nor sumsq, so the two
                        // stay consistent with each other.
                        sumsq = sumsq + temp*temp;
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        return new Pair<Pair<Double,Double>, Double>(new Pair<Double, Double>(sum, sumsq), rowcount);
    }

	/**
	 * Same as getSum(Scan), except each value is decoded by DataTypeConvert.bytesToDouble for datatype
	 * instead of parsed as text. Values it rejects are skipped.
	 */
	@Override
	public Pair<Double, Double> getSum(Scan scan, String datatype) throws IOException {
    	// Same loop as getSum(Scan); only the decoding of each value differs.
    	logger.info("WelderioHBaseCoprocessorEndpoint getSum");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	curVals.clear();
                done = scanner.next(curVals);
                logger.debug("curVals.size() = " + curVals.size());
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                       // Any exception from bytesToDouble, including one for an unknown datatype,
                       // skips just that cell.
                       sum = sum + DataTypeConvert.bytesToDouble(curVal.getValue(), datatype);
                    }
                    catch(Exception ex)
                    {
                       // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            scanner.close();
        }

        return new Pair<Double, Double>(rowcount, sum);
	}

	/**
	 * Same as getMin(Scan) except values are decoded by DataTypeConvert.bytesToDouble for
	 * datatype; returns (rowcount, min), with Double.MAX_VALUE when nothing decodes.
	 */
	@Override
	public Pair<Double, Double> getMin(Scan scan, String datatype) throws IOException {
    	logger.info("WelderioHBaseCoprocessorEndpoint getMin");
        RegionScanner scanner = env.getRegion().getScanner(scan);

        double min = Double.MAX_VALUE; // MAXIMUM
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
                curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                       double temp = DataTypeConvert.bytesToDouble(curVal.getValue(), datatype);
                       min = DataTypeConvert.compare(temp, min, DataTypeConvert.MIN);
                    }
                    catch(Exception ex)
                    {
                       // do nothing as need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
            scanner.close();
        }
        logger.info("Minimum from this region is " + env.getRegion().getRegionInfo().getRegionNameAsString() + ": " + min);
        return new Pair<Double, Double>(rowcount, min);
	}

	/**
	 * Same as getMax(Scan) except values are decoded through bytesToDouble; returns (rowcount,
	 * max), with -Double.MAX_VALUE when nothing decodes.
	 */
	@Override
	public Pair<Double, Double> getMax(Scan scan, String datatype) throws IOException {
     	logger.info("WelderioHBaseCoprocessorEndpoint getMax");
        RegionScanner scanner = env.getRegion().getScanner(scan);

        double max = -Double.MAX_VALUE; // Minimum
        double rowcount = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                    	double temp = DataTypeConvert.bytesToDouble(curVal.getValue(), datatype);
                        max = DataTypeConvert.compare(temp, max, DataTypeConvert.MAX);
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        logger.info("Maximum from this region is " + env.getRegion().getRegionInfo().getRegionNameAsString() + ": " + max);
        return new Pair<Double, Double>(rowcount, max);
	}

	/**
	 * Same as getAvg(Scan) except values are decoded through bytesToDouble; returns (sum,
	 * rowcount) in that reversed order.
	 */
	@Override
	public Pair<Double, Double> getAvg(Scan scan, String datatype) throws IOException {
		logger.info("WelderioHBaseCoprocessorEndpoint getAvg");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double rowcount = 0;
        double temp = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
            	curVals.clear();
                done = scanner.next(curVals);
                logger.debug("curVals.size() = " + curVals.size());
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                    	temp = DataTypeConvert.bytesToDouble(curVal.getValue(), datatype);
                    	sum = sum + temp;
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        return new Pair<Double, Double>(sum, rowcount);
	}

	/**
	 * Same as getStd(Scan) except values are decoded through bytesToDouble; returns ((sum, sumsq),
	 * rowcount).
	 */
	@Override
	public Pair<Pair<Double, Double>, Double> getStd(Scan scan, String datatype) throws IOException {
		logger.info("WelderioHBaseCoprocessorEndpoint getStd");
        RegionScanner scanner = env.getRegion().getScanner(scan);
        
        double sum = 0;
        double sumsq = 0;
        double rowcount = 0;
        double temp = 0;
        try
        {
            List<Cell> curVals = new ArrayList<Cell>();
            boolean done = false;
            
            do
            {
                curVals.clear();
                done = scanner.next(curVals);
                if(curVals.size() >0)
                {
                    ++rowcount;
                }
                for (Cell curVal : curVals)
                {
                    try
                    {
                    	temp = DataTypeConvert.bytesToDouble(curVal.getValue(), datatype);
                        sum = sum + temp;
                        sumsq = sumsq + temp*temp;
                    }
                    catch(Exception ex)
                    {
                        // do nothing need actual value to proceed.
                    }
                }
            }
            while (done);
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
        finally
        {
           scanner.close();
        }
        return new Pair<Pair<Double, Double>, Double>(new Pair<Double, Double>(sum, sumsq), rowcount);
	}




	// The rpcs of WelderioAggregateService: each runs the per-region method of the same name
	// (the datatype form when the request has one) and sends back its numbers in Pair order.

	@Override
	public void getRowCount(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			// The reply carries one value, the row count.
			done.run(toResponse(getRowCount(toScan(request))));
		} catch (IOException e) {
			// Only IOException reaches fail; a RuntimeException thrown by the scan escapes this
			// method without the callback being run.
			fail(controller, done, e);
		}
	}

	@Override
	public void getSum(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			Scan scan = toScan(request);
			// The datatype form is chosen by field presence, so a request that sets datatype to an
			// empty string still takes it.
			Pair<Double, Double> result = request.hasDatatype() ? getSum(scan, request.getDatatype()) : getSum(scan);
			// value[0] is the row count and value[1] the sum.
			done.run(toResponse(result.getFirst(), result.getSecond()));
		} catch (IOException e) {
			fail(controller, done, e);
		}
	}

	@Override
	public void getMin(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			Scan scan = toScan(request);
			Pair<Double, Double> result = request.hasDatatype() ? getMin(scan, request.getDatatype()) : getMin(scan);
			// value[0] is the row count and value[1] the minimum, Double.MAX_VALUE when nothing
			// parsed.
			done.run(toResponse(result.getFirst(), result.getSecond()));
		} catch (IOException e) {
			fail(controller, done, e);
		}
	}

	@Override
	public void getMax(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			Scan scan = toScan(request);
			Pair<Double, Double> result = request.hasDatatype() ? getMax(scan, request.getDatatype()) : getMax(scan);
			// value[0] is the row count and value[1] the maximum, -Double.MAX_VALUE when nothing
			// parsed.
			done.run(toResponse(result.getFirst(), result.getSecond()));
		} catch (IOException e) {
			fail(controller, done, e);
		}
	}

	@Override
	public void getAvg(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			Scan scan = toScan(request);
			Pair<Double, Double> result = request.hasDatatype() ? getAvg(scan, request.getDatatype()) : getAvg(scan);
			// Unlike getSum, getMin and getMax, value[0] is the sum and value[1] the row count.
			done.run(toResponse(result.getFirst(), result.getSecond()));
		} catch (IOException e) {
			fail(controller, done, e);
		}
	}

	@Override
	public void getStd(RpcController controller, AggregateRequest request, RpcCallback<AggregateResponse> done) {
		try {
			Scan scan = toScan(request);
			Pair<Pair<Double, Double>, Double> result = request.hasDatatype() ? getStd(scan, request.getDatatype()) : getStd(scan);
			// Three values in this order: sum, sum of squares, row count.
			done.run(toResponse(result.getFirst().getFirst(), result.getFirst().getSecond(), result.getSecond()));
		} catch (IOException e) {
			fail(controller, done, e);
		}
	}

	private static Scan toScan(AggregateRequest request) throws IOException {
		// request.getScan() holds a serialized ClientProtos.Scan. Malformed bytes raise
		// InvalidProtocolBufferException, an IOException, so the caller's fail path reports it.
		return ProtobufUtil.toScan(ClientProtos.Scan.parseFrom(request.getScan()));
	}

	/**
	 * Values are appended in argument order, so the client reads them by position.
	 */
	private static AggregateResponse toResponse(double... values) {
		AggregateResponse.Builder response = AggregateResponse.newBuilder();
		for (double value : values) {
			response.addValue(value);
		}
		return response.build();
	}

	private static void fail(RpcController controller, RpcCallback<AggregateResponse> done, IOException e) {
		// The exception is stored on the controller, and the callback is still run with null as
		// the response.
		ResponseConverter.setControllerException(controller, e);
		done.run(null);
	}
}
