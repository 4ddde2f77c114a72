/*
 * Turns each delimited text line into one HBase Put, keyed by a generated row key, with one cell
 * for every field except the row-key field, and all cells stamped with one timestamp. setup must
 * run before map because it fills every setting from the job configuration: separator, timestamp,
 * bad-line policy, default family, the column list parsed from JSON, and the key rule. A line
 * whose field count differs from the column count is a bad line. When skipping is enabled, that
 * line is written to its own file under the temp path; otherwise the task fails.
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

public class BulkloadMapper extends
    Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

  private static final Log LOG = LogFactory.getLog(BulkloadMapper.class);

  private ImmutableBytesWritable hKey = new ImmutableBytesWritable();
  private String separator;
  private byte[] firstFamily;
  /**
   * Without a configured value, each mapper takes its own clock time in setup, so separate tasks
   * can stamp different times.
   */
  private long ts;
  private boolean skipBadLine;
  private RowKeyGenerator rowKeyGenerator;
  private BulkColumns bulkColumns;
  private String tempFilePath;
  private boolean existHeader;
  /**
   * Counts every line this mapper instance has received, including a skipped header and bad lines,
   * so it is a position within the split rather than within the file.
   */
  private long lineCount = 0;

  @Override
  protected void setup(Context context) throws IOException {
    try {
      Configuration conf = context.getConfiguration();
      this.separator = conf.get(JobDriver.BULK_SEPARATOR);
      this.ts = conf.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis());
      this.skipBadLine = conf.getBoolean(JobDriver.BULK_SKIP_BAD_LINE, false);

      this.firstFamily = Bytes.toBytes(conf.get(JobDriver.BULK_FIRST_FAMILY));

      this.bulkColumns = new Gson().fromJson(conf.get(JobDriver.BULK_COLUMNS_JSON), BulkColumns.class);

      this.rowKeyGenerator = new RowKeyGenerator(bulkColumns, conf.get(JobDriver.BULK_KEYDESIGN_RULE));

      this.tempFilePath = conf.get(JobDriver.BULK_LOG_TEMP_FILE_PATH);
      this.existHeader = conf.getBoolean(JobDriver.BULK_EXIST_HEADER, false);
    } catch (Exception e) {
      // Any setup failure, such as malformed column JSON or a missing family setting, is rethrown
      // as an IOException, which fails the task before any line is mapped.
      throw new IOException(e);
    }
  }

  @Override
  protected void map(LongWritable key, Text value, Context context)
      throws IOException, InterruptedException {
    String[] fields = null;
    ++lineCount;

    // the header line starts at offset 0
    if (this.existHeader) {
      // The key is the line's byte offset in the file, so only the split that starts the file
      // skips a header.
      if (key.get() == 0L || key.toString().equals(Long.toString(0))) {
        return;
      }
    }

    // The backslash makes a single-character regex metacharacter such as "|" split literally.
    // Limit -1 keeps trailing empty fields, so "a,b," gives three fields.
    fields = value.toString().split("\\" + this.separator, -1);

    try {
      LOG.info("[BK_TESTING]"+"fields:" + fields);
      LOG.info("[BK_TESTING]"+"fields.length:" + fields.length);
      LOG.info("[BK_TESTING]"+"this.bulkColumns.size():" + this.bulkColumns.size());
      // With three columns configured, the line "a,b" splits into two fields and is treated as
      // bad.
      if (fields.length != this.bulkColumns.size())
        throw new BulkColumns.BadLineException(
            "Badline data : "
                + value.toString());

      this.hKey = new ImmutableBytesWritable(
          this.rowKeyGenerator.getRowKey(fields, this.bulkColumns).getBytes());
      LOG.info("[BK_TESTING]"+"hKey:" + this.hKey);
      Put put = new Put(this.hKey.copyBytes());
      LOG.info("[BK_TESTING]"+"put:" + put);

      KeyValue kv;
      BulkColumn column;
      for (int i = 0; i < fields.length; ++i) {
        // The row-key field is stored only in the key and not as a cell. With three fields and
        // row-key index 0, cells are made for fields 1 and 2.
        if (this.rowKeyGenerator.getRowKeyIndex() != i) {
          LOG.info("[BK_TESTING]"+"this.design.getRowKeyIndex():" + this.rowKeyGenerator.getRowKeyIndex());
          column = this.bulkColumns.getColumnByIndex(i);
          LOG.info("[BK_TESTING]"+"column:" + column);
          LOG.info("[BK_TESTING]"+"column.isExistFamily()?column.getColumnFamily():this.firstFamily:" + (column.isExistFamily()? column.getColumnFamily():this.firstFamily));
          LOG.info("[BK_TESTING]"+"column.isExistFamily()?column.getQualifier():column.getColumnFamily():" + (column.isExistFamily()?column.getQualifier():column.getColumnFamily()));
          LOG.info("[BK_TESTING]"+"fields[i]:" + fields[i]);
          // A column with its own family yields family:qualifier. Otherwise the default family is
          // used, and the column's family name serves as the qualifier, so a column "name" becomes
          // firstFamily:name.
          kv = new KeyValue(this.hKey.get(),
              column.isExistFamily() ? column.getColumnFamily()
                  : this.firstFamily,
              column.isExistFamily() ? column.getQualifier()
                  : column.getColumnFamily(),
              this.ts, KeyValue.Type.Put, fields[i].getBytes());
          LOG.info("[BK_TESTING]"+"kv:" + kv);
          put.add(kv);
        }
      }
      context.write(this.hKey, put);
    } catch (BulkColumns.BadLineException e) {
      if (skipBadLine) {
        FileSystem fileSystem = FileSystem.get(context.getConfiguration());
        // The file is named after the input file and the line's byte offset, so each bad line
        // gets its own file.
        Path tmpPath = new Path(this.tempFilePath + "/"
            + ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() + ".txt");
        // The record is the running line count, four spaces, and then the raw line text.
        String messageBody = lineCount + "    " + value.toString();
        byte[] log = messageBody.getBytes();
        FSDataOutputStream fsData = fileSystem.create(tmpPath);
        fsData.write(log);
        fsData.close();
      } else {
        // When skipping is off, one bad line fails the whole task.
        throw new IOException(e);
      }
    }
  }
}
