package com.welderio.hbaseclient.core;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Job;

/**
 * Runs a MapReduce job to its end for callers whose next steps need the job's output.
 */
public class SubmitJobForMR {

	/**
	 * Submits the job and waits for it; throws when the job does not succeed. groupName names the
	 * run in the failure message.
	 */
	public static void submitJob(Job job, String groupName) throws IOException, InterruptedException, ClassNotFoundException {
		if (!job.waitForCompletion(true)) {
			throw new IOException(groupName + ": job " + job.getJobName() + " failed: " + job.getStatus().getFailureInfo());
		}
	}
}
