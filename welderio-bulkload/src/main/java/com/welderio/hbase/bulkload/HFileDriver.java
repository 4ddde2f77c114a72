/*
 * Loads a delimited file into HBase by writing HFiles with a MapReduce job and handing them to the
 * table, with an optional Solr index pass afterwards. triggerBulkload runs the steps in order:
 * empty the bad-line temp folder, submit the job, merge the bad lines the mapper left there,
 * bulk-load the HFiles, then index. rootPath is set by triggerBulkload from the configuration and
 * read by the other two methods, so they expect it to have run first. The HFile output folder is
 * removed in the finally block whether the load succeeds or not.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.SubmitJobForMR;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.service.IndexService;
import com.welderio.index.service.SchemaService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class HFileDriver extends JobDriver {

	private String rootPath;

	@SuppressWarnings({"unchecked", "deprecation"})
	@Override
	public void triggerBulkload(Connection connection, BulkloadDelivery bulkDelivery) throws JobDriverException {
		Configuration config = null;
		HTable hTable = null;
		try {
			config = super.createConfiguration(connection , bulkDelivery);
			rootPath = config.get(JobDriver.BULK_LOG_DEFAULT_ROOT_PATH);
			Job job = new Job( config , bulkDelivery.getJobName());
			job.setMapperClass((Class<? extends Mapper>) Class.forName(bulkDelivery.getBulkFile().getFileTypeMapperClass()));
			job.setMapOutputKeyClass( ImmutableBytesWritable.class );
	        job.setMapOutputValueClass( Put.class );
	        job.setInputFormatClass( TextInputFormat.class );
	        JobConf jobConf = (JobConf)job.getConfiguration();
	        jobConf.setJar(bulkDelivery.getJarPath());
	        
	    	hTable = new HTable(config, bulkDelivery.getBulkTable().getTableName());
	        // Configures the reducer, partitioner and HFileOutputFormat from the table's current
	        // regions, so the HFiles come out sorted and split to match those regions.
	        HFileOutputFormat.configureIncrementalLoad(job, hTable);

			FileInputFormat.addInputPath( job  , new Path( bulkDelivery.getBulkFile().getFilePath() ) );
			// FileOutputFormat rejects an output folder that already exists, which is why the
			// finally block deletes it after every run.
			FileOutputFormat.setOutputPath( job , new Path( bulkDelivery.getBulkFile().getOutputFolder() ) );

	        //Create badline folder
			this.createBadlineFolder(config);

	        // The mapper writes bad lines into the folder just emptied, and the merge below reads
	        // every file there, so emptying must come before the job and merging after it.
	        SubmitJobForMR.submitJob(job , "JobControl_"+job.getJobName().trim() );

	        //合併所有 Bad line
	    	this.getAllBadLineFile(config,bulkDelivery);


	        // This comes after the bad-line merge, so an error here still leaves the merged
	        // bad-line file in place.
	        new LoadIncrementalHFiles(config).doBulkLoad(new Path( bulkDelivery.getBulkFile().getOutputFolder() ), hTable);


          if( bulkDelivery.isDoIndexJob() ){
        	  doIndexJob(config , connection , bulkDelivery );
          }
		} catch (Exception e) {
			throw new JobDriverException( e.getMessage() );
		} finally{
			try {
				if (hTable != null) {
					hTable.close();
				}

				FileSystem fs = FileSystem.get( config );
				Path outFolder = new Path( bulkDelivery.getBulkFile().getOutputFolder() );
				if (fs.exists( outFolder ) ) {
					fs.delete( outFolder, true );
				}
			} catch (IOException e) {
				throw new RuntimeException( e.getMessage() );
			}

		}
	}


	/**
	 * For Index Mapper/Reducer  Job
	 * @param config
	 * @param connection
	 * @param bulkDelivery
	 */
	protected void doIndexJob(Configuration config , Connection connection , BulkloadDelivery bulkDelivery) {
		try {


			// Index metadata comes from SolrCloud through the connection's ZooKeeper hosts, and
			// the schema is looked up by the HBase table name.
			IndexConnectionInfo connectionInfo = IndexConnectionFactory.createCloudSolrConnection( connection.getSolrZKHosts() );
			SchemaService schemaService = new SchemaService( connectionInfo );

			Schema schema = schemaService.getSchema( bulkDelivery.getBulkTable().getTableName() ).getSchema();

			//No schema fields, skip index job
			if(schema == null || schema.getFields() == null  )return;


			// Maps schema fields to column positions in the input line: the key column maps to a
			// field named id, other columns map to the schema field of the same name, and
			// unmatched columns are left out.
			Map< Field , Integer> fieldWithColumnIndex = new HashMap< Field , Integer >();

			Field field = null;
			for (int i = 0; i < bulkDelivery.getBulkColumns().size() ; i++) {

				BulkColumn bulkColumn = bulkDelivery.getBulkColumns().getColumnByIndex(i);

				if(bulkColumn.isKey()){
					fieldWithColumnIndex.put(new Field("id") , i );
					continue;
				}

				for( Iterator iter= schema.getFields().iterator() ; iter.hasNext(); ){
					 field = ( Field )iter.next();
					if( bulkColumn.getName().equals( field.getName() ) ){
						fieldWithColumnIndex.put(field ,i );
						break;
					}
				}
			}

			// More than one entry is needed: columns [key, name, city] with only name in the
			// schema give {id→0, name→1}, size 2, and indexing runs; a single entry skips it.
			if( fieldWithColumnIndex.size() > 1 ){
				IndexService index = new IndexService( connectionInfo );
				index.updateIndexFromDiskViaMapReduce( connection  ,bulkDelivery.getBulkFile().getFilePath() , bulkDelivery.getBulkTable().getTableName() , bulkDelivery.getBulkFile().getSeparator() , fieldWithColumnIndex , bulkDelivery.getIndexJarPath() );
			}
		} catch (Exception e) {
			// Errors go to rootPath/<job name>/indexError, replacing any earlier file, and are not
			// rethrown, so a failed index pass does not fail the finished load.
			try{
				String indexErrorPath = rootPath+"/"+bulkDelivery.getJobName().trim() + "/indexError";
				FileSystem fs = FileSystem.get( config );

				Path indexErrorFolderOutPathFile = new Path( indexErrorPath );
	            byte[] buff = e.getMessage().getBytes();
	            FSDataOutputStream fostream = fs.create( indexErrorFolderOutPathFile );
	            fostream.write(buff);
	            fostream.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1.getMessage());
			}

		}
	}

	/**
	 * create badline folder
	 * @param config
	 * @throws Exception
	 */
	protected void createBadlineFolder(Configuration config) throws Exception{

		// Removing and recreating the folder keeps lines from an earlier run under the same job
		// name out of this run's merge.
		FileSystem fs = FileSystem.get(config);
		Path tempFilePath = new Path(config.get(JobDriver.BULK_LOG_TEMP_FILE_PATH));

		if (fs.exists(tempFilePath)) {
			fs.delete(tempFilePath,true);
		}
		fs.mkdirs(tempFilePath);
	}

	/**
	 * 合併所有job Bad line  file
	 * @param config
	 * @throws Exception
	 */
	protected void getAllBadLineFile(Configuration config, BulkloadDelivery deliveryJob) throws Exception{

		// Defaults to rootPath/<job name>/badline, e.g. /.hare/bkload/daily/badline for job daily,
		// unless the delivery gives a non-empty result path.
		String badLinePath = rootPath+"/"+deliveryJob.getJobName().trim() + "/badline" ;
		if(deliveryJob.getBkResultFilePath()!=null && !deliveryJob.getBkResultFilePath().isEmpty()){
			badLinePath = deliveryJob.getBkResultFilePath();
		}

        FileSystem fs = FileSystem.get(config);
		Path tempFilePath = new Path(config.get(JobDriver.BULK_LOG_TEMP_FILE_PATH));
		FileStatus[] status = fs.listStatus(tempFilePath);

		// With no bad-line files nothing is written and the temp folder is kept; otherwise this
		// job's lines follow any earlier content under a header naming the job.
		if (status.length > 0) {
			FSDataOutputStream fostream = null;
			Path badFilePath = new Path(badLinePath);

			if (fs.exists(badFilePath)) {
				fostream = fs.append(badFilePath); // APPEND
			} else {
				fostream = fs.create(badFilePath);// NEW
			}

			String title = "=====Job:"+deliveryJob.getJobName()+" Bad line Infomation=====";
			byte[] bytes = title.getBytes();
			fostream.write(bytes);
			bytes = "\n".getBytes();
			fostream.write(bytes, 0, bytes.length);

			// Each mapper file is copied line by line with newlines restored, and the temp folder
			// is deleted only after all are merged.
			for (int i = 0; i < status.length; ++i) {
				BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(status[i].getPath())));

				String line;
				line = br.readLine();
				while (line != null) {
					byte[] buff = line.getBytes();
					fostream.write(buff);
					buff = "\n".getBytes();
					fostream.write(buff , 0 , buff.length);
					line = br.readLine();
				}
				br.close();
			}

			fostream.close();
			fs.delete(tempFilePath, true);
		}
	}
}
