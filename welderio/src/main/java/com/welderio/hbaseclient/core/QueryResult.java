/*
 * Wraps the scanner of an open scan so that closing it also releases the Table and HBase
 * connection that QueryCriterion.query opened. This class receives both and from then on owns
 * them.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;

/**
 * The open scan of a {@link QueryCriterion}. Closing its scanner also closes the table and the
 * HBase connection the query opened.
 */
public class QueryResult {
	private static Log logger = LogFactory.getLog(QueryResult.class.getName());

	private final ResultScanner resultScanner;

	/**
	 * Package-private, so only QueryCriterion.query and other code in this package pair a scanner
	 * with the table and connection it came from.
	 */
	QueryResult(final ResultScanner scanner, final Table table, final org.apache.hadoop.hbase.client.Connection hconn) {
		// Every method other than close forwards unchanged to the wrapped scanner.
		this.resultScanner = new ResultScanner() {
			public Result next() throws IOException {
				return scanner.next();
			}

			public Result[] next(int nbRows) throws IOException {
				return scanner.next(nbRows);
			}

			public Iterator<Result> iterator() {
				return scanner.iterator();
			}

			public boolean renewLease() {
				return scanner.renewLease();
			}

			public ScanMetrics getScanMetrics() {
				return scanner.getScanMetrics();
			}

			// Closes the scanner, then the table, then the connection. An IOException from the
			// table is logged and does not stop the connection from closing.
			public void close() {
				scanner.close();
				try {
					table.close();
				} catch (IOException e) {
					logger.warn("closing table", e);
				}
				try {
					hconn.close();
				} catch (IOException e) {
					logger.warn("closing connection", e);
				}
			}
		};
	}

	public ResultScanner getResultScanner() {
		return resultScanner;
	}
}
