/*
 * Pairs a Bulkloader with an HFileDriver, so its map-reduce step writes HFiles and loads them into
 * the table through that driver.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.JobDriver.JobDriverException;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public class HFileBulkloader extends Bulkloader {

	public HFileBulkloader(Connection connection, BulkloadDelivery bulkDelivery) {
		super(connection, bulkDelivery , new HFileDriver());
	}
	protected void doMapReduce() throws JobDriverException{
		driver.triggerBulkload(connection , bulkDelivery);
	}

}
