/*
 * Mapper that turns each delimited text line into one HBase Put keyed by a generated row key.
 * setup reads the separator, timestamp, bad-line policy, first column family, column layout (as
 * JSON) and key design rule from the job configuration. map parses the line with a quote-aware CSV
 * reader and checks the field count against the column layout. It then builds the row key and adds
 * one cell per non-key field. A failing line is either saved to its own file on the cluster file
 * system or fails the task, depending on skipBadLine.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;
import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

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
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CsvBulkloadMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
    private static final Log LOG = LogFactory.getLog(CsvBulkloadMapper.class);
    private ImmutableBytesWritable rowKey = new ImmutableBytesWritable();
    private String separator;
    /**
     * Family used for columns that carry no family of their own; for those columns, the column's
     * family value becomes the qualifier.
     */
    private byte[] firstFamily;
    /**
     * Every cell gets this one timestamp, which defaults to the time setup ran.
     */
    private long timestamp;
    private boolean skipBadLine;
    private RowKeyGenerator rowKeyGenerator;
    private BulkColumns bulkColumns;
    private String logTempPath;
    private boolean existHeader;
    /**
     * Counts the lines this mapper instance has seen, bad ones included, and numbers the saved bad
     * lines.
     */
    private long lineCount = 0;

    /**
     * A failure here fails the task.
     */
    protected void setup(Context context) throws IOException {
        try {
            Configuration conf = context.getConfiguration();
            this.separator = conf.get(JobDriver.BULK_SEPARATOR);
            this.timestamp = conf.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis());
            this.skipBadLine = conf.getBoolean(JobDriver.BULK_SKIP_BAD_LINE, false);
            this.firstFamily = Bytes.toBytes(conf.get(JobDriver.BULK_FIRST_FAMILY));
            this.bulkColumns = new Gson().fromJson(conf.get(JobDriver.BULK_COLUMNS_JSON), BulkColumns.class);
            this.rowKeyGenerator = new RowKeyGenerator(this.bulkColumns, conf.get(JobDriver.BULK_KEYDESIGN_RULE));
            this.logTempPath = conf.get(JobDriver.BULK_LOG_TEMP_FILE_PATH);
            this.existHeader = conf.getBoolean(JobDriver.BULK_EXIST_HEADER, false);
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    protected void map(LongWritable key, Text value, Context context) throws IOException {
        CsvListReader csvReader = null;
        ++this.lineCount;
        // Only the first character of the separator is used, so "||" splits on '|'. The quote
        // character is the double quote.
        char separatorChar = this.separator.toCharArray()[0];
        CsvPreference preference = (new CsvPreference.Builder('"', separatorChar, "\n")).build();
        // For example, "a,b," becomes "a,b, ", so the parsed third field is a single space.
        if (value.toString().endsWith(this.separator)) {
            value = new Text(value + " ");
        }

        StringReader reader = new StringReader(value.toString());
        csvReader = new CsvListReader(reader, preference);
        try {
            // An empty line reads as null and an unclosed quote throws; both are bad lines.
            List<String> fieldList = csvReader.read();
            String[] fieldString = fieldList.toArray(new String[0]);
            String[] fields = new String[fieldString.length];

            // Empty columns read as null and are stored as empty strings, so the field count is
            // unchanged.
            for (int i = 0; i < fieldString.length; ++i) {
                if (fieldString[i] != null) {
                    fields[i] = fieldString[i];
                } else {
                    fields[i] = "";
                }
            }

            LOG.info("[BK_TESTING]fields:" + fields);
            LOG.info("[BK_TESTING]fields.length:" + fields.length + " bulkColumns Size:" + this.bulkColumns.size());
            LOG.info("[BK_TESTING]this.bulkColumns.size():" + this.bulkColumns.size());
            // The field count must equal the number of configured columns, key column included. A
            // mismatch goes to the bad-line handling below.
            if (fields.length != this.bulkColumns.size()) {
                throw new BulkColumns.BadLineException("Badline data : " + value.toString());
            }

            // The generator builds the key from all fields, and getBytes encodes it with the
            // platform default charset.
            this.rowKey = new ImmutableBytesWritable(this.rowKeyGenerator.getRowKey(fields, this.bulkColumns).getBytes());
            LOG.info("[BK_TESTING]hKey:" + this.rowKey);
            Put put = new Put(this.rowKey.copyBytes());
            LOG.info("[BK_TESTING]put:" + put);

            for (int i = 0; i < fields.length; ++i) {
                // When the key index falls within the fields, the key column is skipped, so a line
                // of n fields yields n-1 cells.
                if (this.rowKeyGenerator.getRowKeyIndex() != i) {
                    String str = fields[i];
                    if (str == null) {
                        str = "";
                    }

                    LOG.info("[BK_TESTING]this.design.getRowKeyIndex():" + this.rowKeyGenerator.getRowKeyIndex());
                    BulkColumn column = this.bulkColumns.getColumnByIndex(i);
                    LOG.info("[BK_TESTING]column:" + column.getName());
                    LOG.info("[BK_TESTING]column.isExistFamily()?column.getColumnFamily():this.firstFamily:" + (column.isExistFamily() ? column.getColumnFamily() : this.firstFamily));
                    LOG.info("[BK_TESTING]column.isExistFamily()?column.getQualifier():column.getColumnFamily():" + (column.isExistFamily() ? column.getQualifier() : column.getColumnFamily()));
                    LOG.info("[BK_TESTING]fields[" + i + "]:" + str);
                    // A column with a family uses its own family and qualifier. A column without
                    // one goes under firstFamily, with its family value as the qualifier.
                    KeyValue kv = new KeyValue(this.rowKey.get(), column.isExistFamily() ? column.getColumnFamily() : this.firstFamily, column.isExistFamily() ? column.getQualifier() : column.getColumnFamily(), this.timestamp, KeyValue.Type.Put, str.getBytes());
                    LOG.info("[BK_TESTING]kv:" + kv);
                    put.add(kv);
                }
            }

            context.write(this.rowKey, put);
        } catch (Exception e) {
            // With skipBadLine, the line is saved as logTempPath/<input file name>_<byte offset>.txt.
            // Otherwise the error is rethrown as IOException, which fails the task.
            if (this.skipBadLine) {
                FileSystem hdfs = FileSystem.get(context.getConfiguration());
                // For input file data.csv at offset 1024, this gives
                // logTempPath/data.csv_1024.txt. The file holds the line count, four spaces and
                // the raw line.
                Path hdfsFile = new Path(this.logTempPath + "/" + ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() + ".txt");
                byte[] message = (this.lineCount + "    " + value.toString()).getBytes();
                FSDataOutputStream auditWriter = hdfs.create(hdfsFile);
                auditWriter.write(message);
                auditWriter.close();
            } else {
                throw new IOException(e);
            }
        } finally {
            csvReader.close();
        }

    }
}
