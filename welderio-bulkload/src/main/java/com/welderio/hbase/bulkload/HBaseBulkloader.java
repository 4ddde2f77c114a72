/*
 * Hands the connection and delivery to a new HBaseDriver, whose triggerBulkload builds the
 * map-only job and blocks until it finishes.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.JobDriver.JobDriverException;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

/**
 * Loads rows straight into the table through HBaseDriver's map-only job.
 */
public class HBaseBulkloader extends Bulkloader {

	public HBaseBulkloader(Connection connection, BulkloadDelivery bulkDelivery) {
		super(connection, bulkDelivery , new HBaseDriver());
	}
	@Override
	protected void doMapReduce() throws JobDriverException {
		// A failed job, or any error while setting it up, arrives here as a JobDriverException,
		// because triggerBulkload wraps every exception in one.
		driver.triggerBulkload(connection, bulkDelivery);
	}

}
