/*
 * Turns each delimited text line into one HBase Put whose row key comes from the configured key
 * rule and whose cells hold the line's other fields, all at one fixed timestamp. setup reads the
 * settings JobDriver.createConfiguration stored, and map applies them per line; a line that does
 * not fit is either saved to the bad-line folder or fails the task.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;
import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class TxtBulkloadMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

	private static final Log LOG = LogFactory.getLog(TxtBulkloadMapper.class);
	private ImmutableBytesWritable outputKey = new ImmutableBytesWritable();
	private String separator;
	private byte[] firstFamily;
	private long timestamp;
	private boolean skipBadLine ;
	private RowKeyGenerator rowKeyGenerator;
	private BulkColumns bulkColumns;
	private String badLineFolder;
	private boolean existHeader;
	/**
	 * Counts the records this task has seen, starting at 1, not positions in the whole input file.
	 */
	private long lineNumber = 0;

	@Override
	protected void setup(Context context) throws IOException {
    	try {
			Configuration config = context.getConfiguration();
			separator = config.get( JobDriver.BULK_SEPARATOR );
			// Falls back to the current time only if the key is missing; the value then applies to
			// every cell this task writes.
			this.timestamp = config.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis() );
			this.skipBadLine = config.getBoolean( JobDriver.BULK_SKIP_BAD_LINE, false);
			this.firstFamily = Bytes.toBytes( config.get( JobDriver.BULK_FIRST_FAMILY ) );
			Gson gson = new Gson();
			bulkColumns = gson.fromJson( config.get( JobDriver.BULK_COLUMNS_JSON ), BulkColumns.class);
			this.rowKeyGenerator = new RowKeyGenerator( bulkColumns ,config.get( JobDriver.BULK_KEYDESIGN_RULE ) );
			this.badLineFolder = config.get(  JobDriver.BULK_LOG_TEMP_FILE_PATH );
			this.existHeader = config.getBoolean( JobDriver.BULK_EXIST_HEADER, false);


		} catch (Exception e) {
			throw new IOException( e );
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void map(LongWritable key, Text value , Context context) throws IOException {


		Put put = null;
		this.lineNumber ++;
		// A backslash is put before the separator so a one-character separator such as | or .
		// matches literally and not as a regex operator; limit -1 keeps trailing empty fields, so
		// a|b| gives three fields.
		String[] fields = value.toString().split( "\\"+separator, -1 );

		try {

			LOG.info("[BK_TESTING]fields:"+ fields);
			LOG.info("[BK_TESTING]fields.length:"+ fields.length);
			LOG.info("[BK_TESTING]this.bulkColumns.size():"+ this.bulkColumns.size());

			// The field count must match the column count exactly: with three columns, a|b gives
			// two fields and is a bad line.
			if( fields.length != this.bulkColumns.size() ) throw new BulkColumns.BadLineException( "Badline data : " + value.toString() );

			outputKey = new ImmutableBytesWritable( rowKeyGenerator.getRowKey( fields , this.bulkColumns) .getBytes() );
			LOG.info("[BK_TESTING]hKey:"+ outputKey);

			put = new Put( outputKey.copyBytes() );
			LOG.info("[BK_TESTING]put:"+ put);

			BulkColumn column = null;
			byte[] columnFamily , qualifier ;

			for (int i = 0; i < fields.length; i++) {

				// The field at the row-key index is not stored as a cell.
				if(  rowKeyGenerator.getRowKeyIndex()  != i ){


					LOG.info("[BK_TESTING]this.design.getRowKeyIndex():"+ rowKeyGenerator.getRowKeyIndex());

					column 	= this.bulkColumns.getColumnByIndex( i );

					LOG.info("[BK_TESTING]column:"+ column);

					// A column with its own family uses that family and its qualifier; otherwise
					// the cell goes into the table's first family with the column's
					// getColumnFamily value as qualifier.
					columnFamily =  (column.isExistFamily()) ? column.getColumnFamily() : this.firstFamily  ;
					qualifier = (column.isExistFamily()) ?  column.getQualifier(): column.getColumnFamily() ;

					LOG.info("[BK_TESTING]column.isExistFamily()?column.getColumnFamily():this.firstFamily:"+ (column.isExistFamily()?column.getColumnFamily():this.firstFamily));
					LOG.info("[BK_TESTING]column.isExistFamily()?column.getQualifier():column.getColumnFamily():"+ (column.isExistFamily()?column.getQualifier():column.getColumnFamily()));
					LOG.info("[BK_TESTING]fields[i]:"+ fields[i]);

					KeyValue kv = new KeyValue( outputKey.get() , columnFamily , qualifier , this.timestamp , KeyValue.Type.Put , fields[i].getBytes() );
					LOG.info("[BK_TESTING]kv:"+ kv);

					put.add( kv );

				}
			}

			context.write( outputKey,put );

		} catch (Exception e) {
			// With skipBadLine, the line is saved as "lineNumber    text" in a file named by its
			// input file and byte offset. Otherwise the exception fails the task.
			if( this.skipBadLine ){

				FileSystem fs = FileSystem.get( context.getConfiguration() );
				// Named <input file name>_<byte offset>.txt, e.g. data.txt_1024.txt for the line
				// starting at byte 1024 of data.txt.
				Path badLineFilePath = new Path(this.badLineFolder + "/"+ ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() +  ".txt");
		        byte[] buff = (this.lineNumber + "    "+ value.toString()).getBytes();
		        FSDataOutputStream fostream = fs.create(badLineFilePath);
		        fostream.write(buff);
		        fostream.close();
			}else{
				throw new IOException( e );
			}
		}
	}
}
