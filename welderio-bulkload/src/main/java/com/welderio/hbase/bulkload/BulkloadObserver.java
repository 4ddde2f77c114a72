/*
 * Reports bulk load progress by combining two sources. One is the MapReduce cluster's job list,
 * fetched through JobClient with the connection's configuration and matched by job name. The other
 * is the per-job error files written by BulkloadLogger. getJobStatus copies the matched job's
 * progress, times and state into a status object. checkCurrentStatus also derives file and
 * pre-split step states and turns a step to ERROR when that step's log file exists. Status values
 * are the string constants declared here.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.util.StringUtils;

public class BulkloadObserver {

    public static final String RUNNING = "RUNNING";

    public static final String SUCCEEDED = "SUCCEEDED";

    public static final String FAILED = "FAILED";

    public static final String PREP = "PREP";

    public static final String KILLED = "KILLED";

    public static final String COMPLETE = "COMPLETE";

    public static final String ERROR = "ERROR";

    public static final String PROCESSING = "PROCESSING";

    public static final String PASS = "PASS";

    public static final String WAITING = "WAITING";

    private Connection connection;

    public BulkloadObserver(Connection connection){
        this.connection  =connection;
    }

    /**
     * Returns a status with a null jobStatus when no job has this name, and uses only the first
     * match because of the break. Progress is scaled to percent, so 0.5 becomes "50.0%".
     */
    public BulkloadStatus getJobStatus(String jobName) throws IOException{
        BulkloadStatus status = new BulkloadStatus();
        status.setJobStatus(null);
        status.setJobName(jobName);

        JobConf conf =  new JobConf(connection.getConfig());
        JobClient jobClient = new JobClient(conf);
        JobStatus[] allJobs = jobClient.getAllJobs();
        jobClient.close();

        try {
            if (allJobs == null) {
                System.out.println("server job queues is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DateFormat dateFormat = null;
        for (JobStatus runningJob : allJobs) {
            System.out.println("Job name: " + runningJob.getJobName());


            if (runningJob.getJobName().equals(jobName)) {
                dateFormat = new SimpleDateFormat("d-MM-yyyy HH:mm:ss");
                status.setJobId(runningJob.getJobID().toString());
                status.setMapProgress(runningJob.getMapProgress() * 100 + "%");
                status.setReduceProgress(runningJob.getReduceProgress() * 100 + "%");
                status.setTrackerLink(runningJob.getTrackingUrl());
                status.setStartTime(StringUtils.getFormattedTimeWithDiff(dateFormat, runningJob.getStartTime(), 0));
                status.setFinishTime(StringUtils.getFormattedTimeWithDiff(dateFormat, runningJob.getFinishTime(), 0));
                // Run state codes 1 to 5 map to RUNNING, SUCCEEDED, FAILED, PREP and KILLED, and
                // any other code leaves jobStatus null. Only FAILED also copies the failure info.
                switch (runningJob.getRunState()) {
                    case 1:
                        status.setJobStatus(RUNNING);
                        break;
                    case 2:
                        status.setJobStatus(SUCCEEDED);
                        break;
                    case 3:
                        status.setJobStatus(FAILED);
                        status.setJobErrMessage(runningJob.getFailureInfo());
                        break;
                    case 4:
                        status.setJobStatus(PREP);
                        break;
                    case 5:
                        status.setJobStatus(KILLED);
                }
                break;
            }

        }


        return status;
    }

    /**
     * jobId is compared against job names and is also the log subfolder name. For a pre-split
     * table, the split status works out as follows: no job found with the upload done gives
     * PROCESSING, a job found gives COMPLETE, and no job with the upload still running gives
     * WAITING.
     */
    public BulkloadStatus checkCurrentStatus(String folderPath, String jobId, BulkFile.BulkFileLocation fileLocation, String filePath, boolean isPreSplit) throws IOException {
        BulkloadStatus status = new BulkloadStatus();
        status.setJobName(jobId);

        boolean uploading = false;

        // Upload completion is checked for every location, but it only affects the file status of
        // LOCAL files and the split status.
        if (!BulkFile.isUploadFinish(filePath, connection.getConfig()))
            uploading = true;

        // check Job File Status
        if (!BulkFile.BulkFileLocation.LOCAL.equals(fileLocation))
            status.setFileStatus(PASS);
        else if (uploading)
            status.setFileStatus(PROCESSING);
        else
            status.setFileStatus(COMPLETE);

        // check Job Status
        boolean existJob = false;
        JobConf conf =  new JobConf(connection.getConfig());
        JobClient jobClient = new JobClient(conf);
        for (JobStatus jobStatus : jobClient.getAllJobs()) {
            if (jobStatus.getJobName().equals(jobId)) {
                existJob = true;

                // Stores only the numeric part of the job id, whereas getJobStatus stores the full
                // id string.
                status.setJobId(jobStatus.getJobID().getId() + "");
                status.setMapProgress(jobStatus.mapProgress() * 100 + "%");
                status.setReduceProgress(jobStatus.reduceProgress() * 100 + "%");
                status.setTrackerLink(jobStatus.getTrackingUrl());
                // getState().getValue() uses the same 1-to-5 codes as getRunState in getJobStatus.
                switch (jobStatus.getState().getValue()) {
                    case 1:
                        status.setJobStatus(RUNNING);
                        break;
                    case 2:
                        status.setJobStatus(SUCCEEDED);
                        break;
                    case 3:
                        status.setJobStatus(FAILED);
                        status.setJobErrMessage(jobStatus.getFailureInfo());
                        break;
                    case 4:
                        status.setJobStatus(PREP);
                        break;
                    case 5:
                        status.setJobStatus(KILLED);
                }
                break;
            }
        }
        jobClient.close();

        // job not found on the server => waiting
        if (!existJob) {
            // Only this branch sets existInServer here; when a job is found, the bean's own
            // default is left in place.
            status.setExistInServer(false);
            status.setJobStatus(WAITING);
        }

        // job exists, so the file step is done
        if (!status.getJobStatus().equals(WAITING)) {
            // A job on the server means the file step has finished. A LOCAL file still seen as
            // uploading is therefore set to COMPLETE, and uploading is cleared for the split check
            // that follows.
            uploading = false;
            if (!BulkFile.BulkFileLocation.LOCAL.equals(fileLocation))
                status.setFileStatus(PASS);
            else
                status.setFileStatus(COMPLETE);
        }

        // check isPresplit Status
        if (!isPreSplit)
            status.setSplitStatus(PASS);
        else if (uploading == false && existJob == false)
            status.setSplitStatus(PROCESSING);
        else if (existJob == true)
            status.setSplitStatus(COMPLETE);
        else
            status.setSplitStatus(WAITING);

        // check fileStatus error message log folder
        if (!status.getFileStatus().equals(PASS)) {
            // Any non-null result, even an empty one, marks the file step ERROR. Non-LOCAL files
            // keep PASS and skip this check.
            String errMessage = BulkloadLogger.readLogFromFile(folderPath, jobId, BulkloadLogger.BK_LOG_FILE_NAME);
            if (errMessage != null) {
                status.setFileStatus(ERROR);
                status.setFileErrMessage(errMessage);
            }
        }

        // check splitStatus error message log folder
        if (!status.getSplitStatus().equals(PASS) && existJob == false) {
            // The table log is read only when the job is not on the server, so once the job has
            // started, an earlier table error no longer shows.
            String errMessage = BulkloadLogger.readLogFromFile(folderPath, jobId, BulkloadLogger.BK_LOG_TABLE_NAME);
            if (errMessage != null) {
                status.setSplitStatus(ERROR);
                status.setSplitErrMessage(errMessage);
            }
        }

        // check jobStatus error message log folder
        if (status.getJobStatus().equals(WAITING) && (status.getFileStatus().equals(PASS) || status.getFileStatus().equals(COMPLETE)) &&
                (status.getSplitStatus().equals(PASS) || status.getSplitStatus().equals(COMPLETE))) {
            // The driver log is read only when the job is WAITING and both earlier steps are PASS
            // or COMPLETE. An ERROR in the file or split step therefore leaves the job at WAITING.
            String errMessage = BulkloadLogger.readLogFromFile(folderPath, jobId, BulkloadLogger.BK_LOG_DRIVER_NAME);
            if (errMessage != null) {
                status.setJobStatus(ERROR);
                status.setJobErrMessage(errMessage);
            }
        }

        return status;
    }
}
