/*
 * Template for one bulk load. startBulkload runs the file step, then the table step, then the
 * MapReduce step supplied by the subclass, and stops at the first step that throws. Each step
 * wraps its failures in a step-specific exception, and the invoker and logger use that type to
 * choose the log file. The delivery supplies the file and table objects, and the driver is kept
 * for subclasses.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public abstract class Bulkloader {

    protected JobDriver driver;

    protected BulkloadDelivery bulkDelivery;

    protected Connection connection;

    public Bulkloader(Connection connection, BulkloadDelivery bulkDelivery, JobDriver driver) {
        this.bulkDelivery = bulkDelivery;
        this.driver = driver;
        this.connection = connection;
    }

    public void startBulkload() throws HareBulkloadFileException, HareBulkloadCreateTableException, JobDriver.JobDriverException {
        this.doFile();

        this.doTable();

        this.doMapReduce();

    }

    /**
     * Creates the table when it is absent and alters it otherwise. Any exception, including one
     * from the existence check, becomes HareBulkloadCreateTableException with the same message.
     */
    protected void doTable() throws HareBulkloadCreateTableException {
        BulkTable bulkTable = bulkDelivery.getBulkTable();
        try {
            if (!bulkTable.exist()) {
                bulkTable.createTable();
            } else {
                bulkTable.alterTable();
            }
        } catch (Exception e) {
            throw new HareBulkloadCreateTableException(e.getMessage());
        }
    }

    protected void doFile() throws HareBulkloadFileException {
        BulkFile bulkFile = bulkDelivery.getBulkFile();

        // Only LOCAL files are uploaded. Other locations go straight to the header check.
        if (bulkFile.getFileLocation().equals(BulkFile.BulkFileLocation.LOCAL)) {
            try {
                bulkFile.upload2HDFS();
            } catch (Exception e) {
                throw new HareBulkloadFileException(e.getMessage());
            }
        }

        // When the file has a header, writeDataForNoHeader runs, and its failures also map to the
        // file exception.
        if (bulkFile.isExistHeader())
            try {
                bulkFile.writeDataForNoHeader();
            } catch (Exception e) {
                throw new HareBulkloadFileException(e.getMessage());
            }

            // This call sits outside the header if, so it runs for every file.
            bulkFile.createOutputFolder();
    }

    protected abstract void doMapReduce() throws JobDriver.JobDriverException;

    public static class HareBulkloadFileException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * STEP numbers the failed stage: 1 for the file step, 2 for the table step.
         */
        public final int STEP = 1;

        public HareBulkloadFileException(String msg) {
            super(msg);
        }
    }

    public static class HareBulkloadCreateTableException extends Exception {

        private static final long serialVersionUID = 1L;

        public final int STEP = 2;

        public HareBulkloadCreateTableException(String msg) {
            super(msg);
        }
    }

}
