/*
 * Base for the load drivers: createConfiguration copies a delivery's settings into the Hadoop
 * configuration under the hare.bulk.* keys that TxtBulkloadMapper reads back in setup, and each
 * subclass builds and runs its own job in triggerBulkload. main is a command-line entry that
 * either prints recent job status or reads a JSON load description and passes it to
 * BulkloadInvoker.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;

public abstract class JobDriver {

	private static final Log LOG = LogFactory.getLog(JobDriver.class);
	public static final String BULK_SEPARATOR = "hare.bulk.separator";
	public static final String BULK_TIMESTAMP = "hare.bulk.ts";
	public static final String BULK_SKIP_BAD_LINE = "hare.bulk.skip.bad.line";
	public static final String BULK_KEYDESIGN_RULE = "hare.bulk.keyDesign.rule";
	public static final String BULK_COLUMNS_JSON = "hare.bulk.bulkColumns.json";
	public static final String BULK_FIRST_FAMILY = "hare.bulk.first.family";
	public static final String BULK_LOG_TEMP_FILE_PATH = "hare.bulk.log.temp.filepath";
	public static final String BULK_LOG_DEFAULT_ROOT_PATH = "hare.bulk.log.default.rootpath";
	public static final String BULK_EXIST_HEADER = "hare.bulk.exist.header";

	private static final String DEFAULT_TEMP_PATH = "/tmp/.hare/bkload";

	public static class JobDriverException extends Exception{
		public final int code=3;
		private static final long serialVersionUID = 1L;
		public JobDriverException(String message) {
			super(message);
		}

	}

	/** A load's description: the three beans BulkloadInvoker.doBulkload takes. */
	private static class LoadDescription {
		FileInfoBean file;
		TableInfoBean table;
		BulkInfoBean bulk;
	}

	/**
	 * load CLIENT_CONFIG.xml LOAD.json: runs the load the JSON file describes.
	 * status CLIENT_CONFIG.xml INFO_FOLDER LOG_FOLDER [LAST]: prints the status of the last jobs.
	 */
	public static void main(String[] args) throws Exception {
		Configuration config = HBaseConfiguration.create();
		// args[1] is a Hadoop XML resource with the client settings; args[0] picks the command,
		// and any value other than status runs a load.
		config.addResource(new Path(args[1]));
		Connection connection = new Connection(config);
		// createConfiguration needs an hdfs:// path here
		connection.setRegisterCoprocessorHdfsPath(config.get(Connection.nameNodeHostPortString));
		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		if (args[0].equals("status")) {
			// args[2] and args[3] are the info and log folders; args[4], if given, sets how many
			// jobs to show, default 10, and each status prints as one JSON line.
			for (BulkloadStatus status : invoker.getStatus(args[2], args[3], args.length > 4 ? Integer.parseInt(args[4]) : 10)) {
				System.out.println(new Gson().toJson(status));
			}
			return;
		}
		// The JSON's top-level keys must be file, table and bulk to fill the matching fields of
		// LoadDescription.
		LoadDescription load = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8"), LoadDescription.class);
		// Gson fills fields only; the constructor derives each column's family and qualifier.
		List<BulkColumn> columns = new ArrayList<BulkColumn>();
		for (BulkColumn column : load.bulk.getColumns()) {
			columns.add(new BulkColumn(column.getName(), column.isKey()));
		}
		load.bulk.setColumns(columns);
		invoker.doBulkload(load.file, load.table, load.bulk);
	}

	public abstract void triggerBulkload(Connection connection , BulkloadDelivery bulkDelivery) throws JobDriverException;

	/**
	 * The mapper parses this JSON back as BulkColumns, so both sides depend on the same field
	 * layout.
	 */
	private String toBulkColumnsJson(BulkloadDelivery bulkDelivery) {
		Gson gson = new Gson();
		return gson.toJson(bulkDelivery.getBulkColumns());
	}

	protected Configuration createConfiguration(Connection connection , BulkloadDelivery bulkDelivery) throws Exception {
		Configuration config = connection.getConfig();

		// An optional /property.property on the classpath may set bulkFileTempPath; without the
		// file or the key, /tmp/.hare/bkload is used.
		URL configUrl = JobDriver.class.getResource("/property.property") ;

		String bulkFileTempPath;
		if(configUrl != null){
		    Properties props = new Properties();
		    InputStream in = configUrl.openStream();
		    props.load(in);
		    in.close();

		    if( props.getProperty("bulkFileTempPath") != null  )
		    	bulkFileTempPath = props.getProperty("bulkFileTempPath");
		    else
		    	bulkFileTempPath = DEFAULT_TEMP_PATH;
		}else{
			 bulkFileTempPath = DEFAULT_TEMP_PATH;
		}

		if(connection.getRegisterCoprocessorHdfsPath() == null ){
			throw new Exception("property: RegisterCoprocessorHdfsPath in Connection is null");
		}
		String localJarFolderPath = connection.getRegisterCoprocessorHdfsPath();
		String[] folderArray = localJarFolderPath.split("hdfs://");
		File coprocessorJarFolder = new File( folderArray[1] );

		config.set(BULK_LOG_DEFAULT_ROOT_PATH, "/.hare/bkload");
		// E.g. the default temp path and job name " daily " give
		// /tmp/.hare/bkload/temp/badline/daily; mappers drop bad lines here and HFileDriver merges
		// them from here.
		String badLineFilePath =bulkFileTempPath+"/temp/badline/"+bulkDelivery.getJobName().trim();
		LOG.info("Bulkload bad line file path:"+badLineFilePath);
		config.set(BULK_LOG_TEMP_FILE_PATH,badLineFilePath);
		config.set(BULK_SEPARATOR, bulkDelivery.getBulkFile().getSeparator());
		// Values are stored as strings; the mapper reads the timestamp and flags back with getLong
		// and getBoolean.
		config.set(BULK_TIMESTAMP, bulkDelivery.getTimestamp() + "" );
		config.set(BULK_SKIP_BAD_LINE,  bulkDelivery.isSkipBadLine() + "" );
		config.set(BULK_KEYDESIGN_RULE, bulkDelivery.getKeyDesignRule() );
		config.set(BULK_COLUMNS_JSON, toBulkColumnsJson( bulkDelivery ) );
		config.set(BULK_FIRST_FAMILY, bulkDelivery.getBulkTable().getFirstColumnFamilyName() );
		config.set(BULK_EXIST_HEADER, bulkDelivery.getBulkFile().isExistHeader() + "");

		return config;
	}
}
