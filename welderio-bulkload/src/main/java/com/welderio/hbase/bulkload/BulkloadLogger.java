/*
 * Keeps the plain-text files that track bulk loads on the local file system. A single info file
 * per folder holds one line per job as jobName,location,filePath,isPreSplit. That file is appended
 * on each load, read back in order, and rewritten wholesale from a filtered list. Step failures go
 * to a per-job folder, one file per step, and the observer uses those file names to tell which
 * step failed. I/O errors in these methods are printed and not passed to callers.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkRecordBean;
import com.welderio.hbase.bulkload.domain.BulkFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BulkloadLogger {

    /**
     * These three step log names are shared with BulkloadObserver, which reads them to mark the
     * file, split and job steps as ERROR.
     */
    public static final String BK_LOG_FILE_NAME = "BK_File_Log.txt";

    public static final String BK_LOG_TABLE_NAME = "BK_Table_Log.txt";

    public static final String BK_LOG_DRIVER_NAME = "BK_Driver_Log.txt";

    private static final String BK_INFO_FILE_NAME = "BK_Info.txt";

    /**
     * Append mode adds one line per call. No field may contain a comma, since getBulkInfosFromFile
     * splits each line on commas.
     */
    public static void addBulkInfoToFile(String folderPath, String jobName, BulkFile.BulkFileLocation fileLocation, String filePath, boolean isPreSplit) {

        String line = jobName + "," + fileLocation.toString() + "," + filePath + "," + isPreSplit;

        File file = new File(folderPath, BK_INFO_FILE_NAME);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            out.println(line);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes and recreates the info file, then writes the records in the same comma format. An
     * empty list therefore leaves an empty file.
     */
    public static void recoverBulkInfoToFile(String folderPath, List<BulkRecordBean> records) {
        File file = new File(folderPath, BK_INFO_FILE_NAME);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));

            for (BulkRecordBean record : records) {
                out.println(record.getJobName() + "," + record.getFileLocation() + "," + record.getFilePath() + "," +
                        record.isPreSplit());
            }

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any location text other than HDFS reads back as LOCAL. A missing info file is caught as an
     * IOException and yields an empty list.
     */
    public static List<BulkRecordBean> getBulkInfosFromFile(String path, int getLast) {
        List<BulkRecordBean> result = new ArrayList<>();
        List<BulkRecordBean> records = new ArrayList<>();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(path, BK_INFO_FILE_NAME)));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                BulkRecordBean record = new BulkRecordBean();
                String[] field = line.split(",");

                record.setJobName(field[0]);
                if (field[1].equals(BulkFile.BulkFileLocation.HDFS.toString()))
                    record.setFileLocation(BulkFile.BulkFileLocation.HDFS);
                else record.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
                record.setFilePath(field[2]);
                record.setPreSplit(Boolean.parseBoolean(field[3]));

                records.add(record);
            }
            bufferedReader.close();

            // With 10 lines and getLast 3, this takes subList(7, 10), the last three records, as a
            // view of the full list. A getLast of 0 gives an empty view.
            if (records.size() > getLast) {
                result = records.subList(records.size() - getLast, records.size());
            } else
                result = records;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The job name becomes a subfolder of path, and mkdir creates only that last level. Exception
     * types other than the three step exceptions write nothing.
     */
    public static void writeLogToFile(String path, String jobName, Exception e) {
        File dirLog = new File(path, jobName);
        if (!dirLog.exists()) {
            dirLog.mkdir();
        }

        if (e instanceof Bulkloader.HareBulkloadFileException)
            BulkloadLogger.writeLogFile(dirLog, BK_LOG_FILE_NAME, e.getMessage());
        else if(e instanceof Bulkloader.HareBulkloadCreateTableException)
            BulkloadLogger.writeLogFile(dirLog, BK_LOG_TABLE_NAME, e.getMessage());
        else if(e instanceof JobDriver.JobDriverException)
            BulkloadLogger.writeLogFile(dirLog, BK_LOG_DRIVER_NAME, e.getMessage());
    }

    private static void writeLogFile(File dirLog, String fileName, String cause) {
        File logFile = new File(dirLog, fileName);
        try {
            if (!logFile.exists()) logFile.createNewFile();
            // FileOutputStream without the append flag replaces the file, so each step log keeps
            // only the latest message.
            FileOutputStream auditWriter = new FileOutputStream(logFile);
            auditWriter.write(cause.getBytes());
            auditWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is absent or reading fails; otherwise it returns every line
     * followed by a newline. An existing empty file returns "", which callers still treat as a
     * logged error because it is not null.
     */
    public static String readLogFromFile(String fileLogPath, String jobId, String fileName) {
        String value = null;
        try {
            File errTxt = new File(new File(fileLogPath, jobId), fileName);
            if (!errTxt.exists()) return value;

            BufferedReader bufferedReader = new BufferedReader(new FileReader(errTxt));
            String line = null;
            String content = "";
            while ((line = bufferedReader.readLine()) != null) {
                content += line;
                content += "\n";
            }

            bufferedReader.close();
            value = content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
