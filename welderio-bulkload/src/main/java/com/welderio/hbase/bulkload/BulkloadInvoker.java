/*
 * Runs one bulk load and reports on earlier ones. doBulkload appends a record to the info file,
 * builds the delivery through the factory, and picks an HBase or HFile loader by the delivery's
 * type. That loader then runs its file, table and MapReduce steps. Each of the three step
 * exceptions is written to a per-job log file and rethrown as a new exception of the same type and
 * message. getStatus reads the recorded jobs back, asks the observer for each one's state, and
 * rewrites the info file with only the records it returns.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.BulkRecordBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BulkloadInvoker {

    private BulkloadObserver observer;

    /**
     * Assigned on each doBulkload call, so it holds the loader chosen by the latest call.
     */
    private Bulkloader bulkloader;

    private BulkloadFactory factory;

    private Connection connection;

    public BulkloadInvoker(Connection connection) {
        factory = new BulkloadFactory(connection);
        observer = new BulkloadObserver(connection);
        this.connection = connection;
    }

    public void doBulkload(FileInfoBean fileInfo,
                           TableInfoBean table,
                           BulkInfoBean bulkInfo) throws Exception {
        String logFolderPath = fileInfo.getLogFilePath();
        String infoFolderPath = fileInfo.getInfoFilePath();

        try {
            // The record is appended before the delivery is built, so it stays on file even when a
            // later step throws.
            BulkloadLogger.addBulkInfoToFile(infoFolderPath,
                      bulkInfo.getJobName(),
                      fileInfo.getFileLocation(),
                      fileInfo.getFilePath(),
                      table.isPreSplit());

            BulkloadDelivery delivery = factory.createBulkloadDelivery(fileInfo, table, bulkInfo);

            // Each delivery type maps to its own Bulkloader subclass, which supplies the
            // doMapReduce step.
            if (delivery.getBulkloadType().equals(BulkloadDelivery.BulkloadType.HBASE)) {
                bulkloader = new HBaseBulkloader(connection, delivery);
            } else if (delivery.getBulkloadType().equals(BulkloadDelivery.BulkloadType.HFILE)) {
                bulkloader = new HFileBulkloader(connection, delivery);
            }

            bulkloader.startBulkload();
        } catch (Bulkloader.HareBulkloadFileException e) {
            // The job name becomes the subfolder under logFolderPath, the same key the observer
            // uses when it reads error files back.
            BulkloadLogger.writeLogToFile(logFolderPath, bulkInfo.getJobName(), e);
            throw new Bulkloader.HareBulkloadFileException(e.getMessage());
        } catch (Bulkloader.HareBulkloadCreateTableException e) {
            BulkloadLogger.writeLogToFile(logFolderPath, bulkInfo.getJobName(), e);
            throw new Bulkloader.HareBulkloadCreateTableException(e.getMessage());
        } catch (JobDriver.JobDriverException e) {
            BulkloadLogger.writeLogToFile(logFolderPath, bulkInfo.getJobName(), e);
            throw new JobDriver.JobDriverException(e.getMessage());
        }

    }

    /**
     * getLast limits how many of the newest records are checked: with 10 records and getLast 3,
     * only the last 3 are checked. The info file is then rewritten from tmpRecords alone, so
     * records outside that window are dropped from it as well.
     */
    public List<BulkloadStatus> getStatus(String path, String logFilePath, int getLast) throws IOException {
        List<BulkRecordBean> records = BulkloadLogger.getBulkInfosFromFile(path, getLast);
        List<BulkloadStatus> statuses = new ArrayList<>();
        List<BulkRecordBean> tmpRecords = new ArrayList<>();
        for (BulkRecordBean record : records) {
            BulkloadStatus status = observer.checkCurrentStatus(logFilePath, record.getJobName(),
                    record.getFileLocation(), record.getFilePath(),record.isPreSplit());
            // Only records whose status reports the job as present on the server are both returned
            // and kept in the rewritten file.
            if (status.isExistInServer()) {
                statuses.add(status);
                tmpRecords.add(record);
            }
        }

        BulkloadLogger.recoverBulkInfoToFile(path, tmpRecords);

        return statuses;
    }

}
