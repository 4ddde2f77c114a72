/*
 * Runs a map-only MapReduce job that parses the delivery's input file with the mapper class it
 * names, writes each emitted Put straight into the target HBase table, and blocks until the job
 * ends. Settings shared with the mapper come from createConfiguration in the parent class.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class HBaseDriver extends JobDriver {


	@SuppressWarnings("deprecation")
	@Override
	public void triggerBulkload(Connection connection, BulkloadDelivery bulkDelivery) throws JobDriverException {
		
		try {
			Configuration config = super.createConfiguration(connection, bulkDelivery);
			
			@SuppressWarnings("deprecation")
			Job job = new Job( config ,bulkDelivery.getJobName());
			// The mapper is loaded by the class name the delivery gives; it must emit
			// ImmutableBytesWritable keys and Put values, and a missing class surfaces as a
			// JobDriverException.
			job.setMapperClass( (Class<? extends Mapper>) Class.forName(bulkDelivery.getBulkFile().getFileTypeMapperClass()) );
			job.setMapOutputKeyClass( ImmutableBytesWritable.class );
	        job.setMapOutputValueClass( Put.class );
	        job.setOutputFormatClass( TableOutputFormat.class );
	        job.setInputFormatClass( TextInputFormat.class );
	        JobConf jobConf = (JobConf)job.getConfiguration();
	        jobConf.setJar(bulkDelivery.getJarPath());
			
			FileInputFormat.addInputPath( job  , new Path(bulkDelivery.getBulkFile().getFilePath()));
	        // With a null reducer this only points TableOutputFormat at the table, and zero reduce
	        // tasks then send map output directly to it.
	        TableMapReduceUtil.initTableReducerJob(bulkDelivery.getBulkTable().getTableName(), null , job);
	        job.setNumReduceTasks( 0 );
	        if( !job.waitForCompletion( true ) ) throw new JobDriverException( "job " + job.getJobName() + " failed: " + job.getStatus().getFailureInfo() );
		} catch (Exception e) {
			throw new JobDriverException( e.getMessage() );
		}
		
	}

}
