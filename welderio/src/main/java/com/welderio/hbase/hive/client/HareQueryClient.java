package com.welderio.hbase.hive.client;

import com.google.common.base.Joiner;
import com.google.protobuf.ServiceException;
import com.welderio.ColumnFunctionsPostOrderStack;
import com.welderio.HareQLConfiguration;
import com.welderio.hadoop.rpc.deliver.DataDeliverServer;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.memory.FinalResultMemoryCalculate;
import com.welderio.hbase.coprocessor.merge.memory.MergeMemoryPartResultBean;
import com.welderio.hbase.coprocessor.rpc.QueryBlockTransfer;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstInMemoryRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstInMemoryResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorFirstResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorSecondRequest;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.CoprocessorSecondResponse;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol.HareCoprocessorService;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPoint;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.composite.StarComposite;
import com.welderio.xml.coder.HareXMLDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * The shortest caller of the query endpoint (BaseHiveQLEndpoint). In file mode it copies the
 * CriteriaBean XML file into a new folder under the temporary folder, runs phase 1
 * (getSqlQueryResult) on every region of the table, then phase 2 (relqyResultBean) once with the
 * relay class, and reads back the column heads and the merged rows. In memory mode the regions
 * send their rows to a data deliver server started here instead (see queryInMemory).
 *
 * Settings, from the keys in HareQLConfiguration: CONNECTIONMETHOD ("file", the default, or
 * "memory" with DATADELIVERSERVICEADDRESS and DATADELIVERSERVICEPORT),
 * QUERYTEMPFILEPATH (default /tmp/hareql), RELAYSTATIONVERSION (default BaseHiveQLRelayPoint),
 * FIRSTRESULTBEANSPLITSIZE (rows per phase 1 file, default 50000) and SECONDRESULTBEANSPLITSIZE
 * (rows per phase 2 chunk in BaseHiveQLRelayPointV3, default 100000).
 *
 * Usage: HareQueryClient [-D key=value ...] client-conf.xml table criteria.xml [relay class]
 */
public class HareQueryClient {

  /** Field separator of the merged row files the relay classes write (Ctrl-A). */
  public static final String ROW_SEPARATOR = "\u0001";

  /** The column heads and the rows of one query; each row holds one value per column. */
  public static class QueryResult {
    public final List<String> heads;
    public final List<List<String>> rows;

    public QueryResult(List<String> heads, List<List<String>> rows) {
      this.heads = heads;
      this.rows = rows;
    }
  }

  protected final Configuration conf;
  protected final String tableName;

  public HareQueryClient(Configuration conf, String tableName) {
    this.conf = conf;
    this.tableName = tableName;
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    // -D key=value options (the HareQLConfiguration keys) come before the other arguments
    args = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (args.length < 3) {
      System.err.println("usage: HareQueryClient [-D key=value ...] client-conf.xml table"
          + " criteria.xml [relay class]");
      System.exit(2);
    }
    conf.addResource(new Path(args[0]));
    if (args.length > 3) {
      conf.set(HareQLConfiguration.RELAYSTATIONVERSION, args[3]);
    }
    QueryResult result = new HareQueryClient(conf, args[1]).query(args[2]);
    System.out.println(join(result.heads));
    for (List<String> row : result.rows) {
      System.out.println(join(row));
    }
  }

  /** Runs the query in the CriteriaBean XML file (a local file) in the configured mode. */
  public QueryResult query(String criteriaFile) throws IOException {
    String method =
        conf.get(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_FILE);
    if (HareQLConfiguration.CONNECTIONMETHOD_FILE.equals(method)) {
      return queryByFiles(criteriaFile);
    }
    if (HareQLConfiguration.CONNECTIONMETHOD_MEMORY.equals(method)) {
      return queryInMemory((CriteriaBean) new HareXMLDecoder(conf,
          new File(criteriaFile).toURI().toString()).fromXML());
    }
    throw new IllegalArgumentException("Unknown " + HareQLConfiguration.CONNECTIONMETHOD + ": "
        + method);
  }

  /** File mode: phase 1 to files on every region, then phase 2 once. */
  public QueryResult queryByFiles(String criteriaFile) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    String queryDir = conf.get(HareQLConfiguration.QUERYTEMPFILEPATH, "/tmp/hareql") + "/"
        + UUID.randomUUID().toString().replace("-", "");
    String criteriaName = "criteria.xml";
    fs.copyFromLocalFile(new Path(criteriaFile), new Path(queryDir, criteriaName));
    String resultPrefix = queryDir + "/result/part";
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(tableName))) {
      List<String> files = runFirstPhase(table, queryDir, criteriaName);
      String headFile = runSecondPhase(table, queryDir, criteriaName, files, resultPrefix);
      return new QueryResult(readHeads(headFile), readRows(fs, resultPrefix));
    }
  }

  /** Phase 1 on every region; returns the result file names of all regions. */
  protected List<String> runFirstPhase(Table table, String queryDir, String criteriaName)
      throws IOException {
    final CoprocessorFirstRequest request = CoprocessorFirstRequest.newBuilder()
        .setHdfsDirectoryName(queryDir).setHdfsFileName(criteriaName)
        .setScanStartRowKey("").setScanStopRowKey("")
        .setResultBeanDataSize(conf.getInt(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE, 50000))
        .build();
    Map<byte[], List<String>> perRegion;
    try {
      perRegion = table.coprocessorService(HareCoprocessorService.class, null, null,
          new Batch.Call<HareCoprocessorService, List<String>>() {
            @Override
            public List<String> call(HareCoprocessorService service) throws IOException {
              ServerRpcController controller = new ServerRpcController();
              BlockingRpcCallback<CoprocessorFirstResponse> callback =
                  new BlockingRpcCallback<CoprocessorFirstResponse>();
              service.getSqlQueryResult(controller, request, callback);
              controller.checkFailed();
              return callback.get().getResultList();
            }
          });
    } catch (Throwable e) {
      throw new IOException("phase 1 failed", e);
    }
    List<String> files = new ArrayList<String>();
    for (List<String> regionFiles : perRegion.values()) {
      files.addAll(regionFiles);
    }
    return files;
  }

  /** Phase 2 once, on the first region; returns the path of the column-head XML file. */
  protected String runSecondPhase(Table table, String queryDir, String criteriaName,
      List<String> files, String resultPrefix) throws IOException {
    final CoprocessorSecondRequest request = CoprocessorSecondRequest.newBuilder()
        .setRelayStationClassName(conf.get(HareQLConfiguration.RELAYSTATIONVERSION,
            BaseHiveQLRelayPoint.class.getName()))
        .setHdfsDirectoryName(queryDir).setHdfsFileName(criteriaName)
        .addAllFilePathNames(files).setTempMRFileName(resultPrefix)
        .setBigResultMapDataSize(conf.getInt(HareQLConfiguration.SECONDRESULTBEANSPLITSIZE, 100000))
        .build();
    CoprocessorRpcChannel channel = table.coprocessorService(HConstants.EMPTY_START_ROW);
    try {
      return HareCoprocessorService.newBlockingStub(channel).relqyResultBean(null, request)
          .getColumnHeader();
    } catch (ServiceException e) {
      throw ProtobufUtil.getRemoteException(e);
    }
  }

  /**
   * Memory mode: starts the data deliver server on this machine (DATADELIVERSERVICEADDRESS,
   * default this host's name; DATADELIVERSERVICEPORT, default a free port), has every region send
   * its rows there (getSqlQueryResultInMemory), merges them (MergeMemoryPartResultBean) and applies
   * distinct, having, order by and limit (FinalResultMemoryCalculate).
   */
  public QueryResult queryInMemory(CriteriaBean criteria) throws IOException {
    // the same result columns as the regions' ("*" with a GROUP BY)
    new StarComposite(null, criteria, null, null).operation();
    DataDeliverServer server = new DataDeliverServer(conf,
        conf.get(HareQLConfiguration.DATADELIVERSERVICEADDRESS, InetAddress.getLocalHost().getHostName()),
        conf.getInt(HareQLConfiguration.DATADELIVERSERVICEPORT, 0));
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(tableName))) {
      runFirstPhaseInMemory(table, criteria, server.getAddress());
      ResultBean merged =
          new MergeMemoryPartResultBean().mergeResultBean(server.takeRows(criteria.getExecuteSql()));
      ResultBean result = new FinalResultMemoryCalculate(criteria, merged).executeFinalResult();
      List<List<String>> rows = new ArrayList<List<String>>();
      for (List<HareCell> cells : result.getResultMap().values()) {
        List<String> row = new ArrayList<String>();
        for (HareCell cell : cells) {
          row.add(String.valueOf(cell.extractValue()));
        }
        rows.add(row);
      }
      return new QueryResult(heads(criteria.getResultColumns()), rows);
    } finally {
      server.close();
    }
  }

  /**
   * Phase 1 in memory on every region: each sends its rows, keyed by the SQL text, to the data
   * deliver server at serverAddress and answers FINISH once all of them were delivered.
   */
  public Map<byte[], String> runFirstPhaseInMemory(Table table, CriteriaBean criteria,
      InetSocketAddress serverAddress) throws IOException {
    final CoprocessorFirstInMemoryRequest request;
    try {
      request = CoprocessorFirstInMemoryRequest.newBuilder()
          .setCriteriaBeanProto(
              new QueryBlockTransfer().encodeCriteriaBean(Arrays.asList(criteria)).get(0))
          .setStartRowKey("").setStopRowKey("")
          .setDataDeliverServiceAddress(serverAddress.getHostString())
          .setDataDeliverServicePort(String.valueOf(serverAddress.getPort()))
          .setResultBeanDataSize(conf.getInt(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE, 50000))
          .build();
      return table.coprocessorService(HareCoprocessorService.class, null, null,
          new Batch.Call<HareCoprocessorService, String>() {
            @Override
            public String call(HareCoprocessorService service) throws IOException {
              ServerRpcController controller = new ServerRpcController();
              BlockingRpcCallback<CoprocessorFirstInMemoryResponse> callback =
                  new BlockingRpcCallback<CoprocessorFirstInMemoryResponse>();
              service.getSqlQueryResultInMemory(controller, request, callback);
              controller.checkFailed();
              return callback.get().getFinishFlag();
            }
          });
    } catch (Throwable e) {
      throw new IOException("phase 1 in memory failed", e);
    }
  }

  protected List<String> readHeads(String headFile) {
    @SuppressWarnings("unchecked")
    List<ColumnBean> columns = (List<ColumnBean>) new HareXMLDecoder(conf, headFile).fromXML();
    return heads(columns);
  }

  /**
   * The head of each result column: its alias, else the column as SQL writes it; a column of
   * several tokens is one head, its tokens joined with commas.
   */
  protected List<String> heads(List<ColumnBean> columns) {
    List<String> heads = new ArrayList<String>();
    for (ColumnBean column : columns) {
      List<String> tokens = column.getColumnName();
      if (column.getAliasName() != null) {
        heads.add(column.getAliasName());
      } else if (tokens.size() == 1 || tokens.contains("COMBIN")) {
        heads.add(Joiner.on(',').join(tokens));
      } else {
        ColumnFunctionsPostOrderStack stack = new ColumnFunctionsPostOrderStack();
        stack.processorColumns("", tokens, null);
        heads.add(stack.isCombinationColumn() ? Joiner.on(',').join(tokens)
            : stack.getFunctionAndColumnName());
      }
    }
    return heads;
  }

  /**
   * The merged rows: the relay classes write the file named resultPrefix, or numbered parts of it
   * (resultPrefix1, resultPrefix2, ...), read here in number order.
   */
  protected List<List<String>> readRows(FileSystem fs, final String resultPrefix)
      throws IOException {
    FileStatus[] parts = fs.globStatus(new Path(resultPrefix + "*"));
    List<List<String>> rows = new ArrayList<List<String>>();
    if (parts == null) {
      return rows;
    }
    final int prefixLength = new Path(resultPrefix).getName().length();
    Arrays.sort(parts, new Comparator<FileStatus>() {
      @Override
      public int compare(FileStatus a, FileStatus b) {
        return Long.compare(partNumber(a), partNumber(b));
      }

      private long partNumber(FileStatus part) {
        String suffix = part.getPath().getName().substring(prefixLength);
        return suffix.isEmpty() ? 0 : Long.parseLong(suffix);
      }
    });
    for (FileStatus part : parts) {
      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(fs.open(part.getPath()), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.endsWith(ROW_SEPARATOR)) {
            line = line.substring(0, line.length() - ROW_SEPARATOR.length());
          }
          rows.add(Arrays.asList(line.split(ROW_SEPARATOR, -1)));
        }
      }
    }
    return rows;
  }

  private static String join(List<String> values) {
    return Joiner.on('\t').useForNull("null").join(values);
  }
}
