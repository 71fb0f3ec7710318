package com.taobao.husky.flow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drives a group of ControlledJobs on its own thread. Each pass checks waiting jobs until they
 * become READY or DEPENDENT_FAILED, submits ready ones and checks running ones until they
 * complete.
 */
public class JobControl implements Runnable {
	private static final Log LOG = LogFactory.getLog(JobControl.class);

	private String groupName;

	private List<ControlledJob> jobList = new ArrayList<ControlledJob>();

	private boolean running = true;

	public JobControl(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Adds the jobs, giving each an id made of the group name and its place in the group.
	 */
	public synchronized void addJobList(List<ControlledJob> jobs) {
		for (ControlledJob job : jobs) {
			job.setJobID(groupName + "-" + (jobList.size() + 1));
			jobList.add(job);
		}
	}

	/**
	 * Passes over the jobs about once a second until stop() is called or every job has finished.
	 */
	public void run() {
		while (pass()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private synchronized boolean pass() {
		if (!running)
			return false;
		for (ControlledJob job : jobList) {
			ControlledJob.State state = job.getJobState();
			if (state == ControlledJob.State.WAITING || state == ControlledJob.State.RUNNING)
				job.checkState();
			if (job.getJobState() == ControlledJob.State.READY)
				job.submit();
		}
		return !allFinished();
	}

	/**
	 * Ends the passes. Once it returns no pass is under way, so no job is submitted after it.
	 */
	public synchronized void stop() {
		LOG.info(groupName + ": stop");
		running = false;
	}

	/**
	 * @return true once no job is waiting, ready or running
	 */
	public synchronized boolean allFinished() {
		for (ControlledJob job : jobList) {
			ControlledJob.State state = job.getJobState();
			if (state == ControlledJob.State.WAITING || state == ControlledJob.State.READY
					|| state == ControlledJob.State.RUNNING)
				return false;
		}
		return true;
	}

	public synchronized List<ControlledJob> getRunningJobList() {
		List<ControlledJob> runningJobList = new ArrayList<ControlledJob>();
		for (ControlledJob job : jobList) {
			if (job.getJobState() == ControlledJob.State.RUNNING)
				runningJobList.add(job);
		}
		return runningJobList;
	}
}
