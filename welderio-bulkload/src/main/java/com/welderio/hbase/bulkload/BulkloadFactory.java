/*
 * Builds one BulkloadDelivery from the three request beans. The constructor first receives the
 * load settings and the table's key design rule. Two follow-up calls then attach the file settings
 * and the table settings, and both reuse the connection held since construction. The connection's
 * configuration is passed along for the file part.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public class BulkloadFactory {

    private Connection connection;

    public BulkloadFactory(Connection connection) {
        this.connection = connection;
    }

    /**
     * The returned delivery has its file and table parts set by the two assign calls. The result
     * file path comes from fileInfo rather than bulkInfo, and the key design rule comes from the
     * table bean.
     */
    public BulkloadDelivery createBulkloadDelivery(FileInfoBean fileInfo, TableInfoBean table, BulkInfoBean bulkInfo) {
      BulkloadDelivery bulkloadDelivery = new BulkloadDelivery(bulkInfo.getBulkloadType(),
              bulkInfo.getColumns(),
              table.getKeyDesignRule(),
              bulkInfo.isSkipBadLine(),
              bulkInfo.getTimestamp(),
              bulkInfo.getJarPath(),
              bulkInfo.getIndexJarPath(),
              bulkInfo.getJobName(),
              fileInfo.getBkResultFilePath(),
              bulkInfo.isDoIndexJob());

      bulkloadDelivery.assignFile(connection,
              fileInfo.getFileType(),
              fileInfo.getFileLocation(),
              fileInfo.getFilePath(),
              fileInfo.getOutputFolder(),
              fileInfo.getSeparator(),
              fileInfo.isExistHeader(),
              connection.getConfig());

      bulkloadDelivery.asignTable(connection,
              table.getTableName(),
              table.getCfList(),
              table.isPreSplit(),
              table.getRegionCount(),
              table.getCompression(),
              table.getPreSplitAlgo(),
              table.getStartKey(),
              table.getEndKey(),
              table.getRowKeyRange());
      return bulkloadDelivery;
    }

}
