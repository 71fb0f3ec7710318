package com.taobao.husky.flow.lib;

import com.taobao.husky.flow.ControlledJob;

import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Job with no work of its own. It completes once test() passes or the deadline passes, and
 * succeeds only if test() passes.
 */
public abstract class LoopTestControlledJob extends ControlledJob {
private static final Log LOG = LogFactory.getLog(LoopTestControlledJob.class);

	private boolean alive;

	private Calendar deadline = Calendar.getInstance();

	private long nProcess = 0L;

	private String dl;

	public abstract boolean test();

	public LoopTestControlledJob(Configuration conf) throws Exception {
		super(conf);
		this.nProcess = 0L;
		this.dl = conf.get("husky.flow.onim.deadline");
		if ((this.dl == null) || (this.dl.isEmpty()))
			throw new IOException("no deadline set: " + getJobName());
		try {
			// Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND of today. "063000" gives
			// 06:30:00. Fewer than six digits is rejected. Calendar is lenient, so "250000" rolls
			// into the next day.
			this.deadline.set(11, Integer.valueOf(this.dl.substring(0, 2))
					.intValue());
			this.deadline.set(12, Integer.valueOf(this.dl.substring(2, 4))
					.intValue());
			this.deadline.set(13, Integer.valueOf(this.dl.substring(4, 6))
					.intValue());
		} catch (Exception e) {
			throw new IOException("Invalid deadline set: " + getJobName()
					+ ". Specify deadline in 'HHmmss' format.");
		}
	}

	/**
	 * After a timeout, test() runs once more, so the job fails unless the condition holds by then.
	 */
	public synchronized boolean isJobSuccessful() {
		if (!isJobComplete())
			return false;
		return test();
	}

	public synchronized boolean isJobComplete() {
		if (Calendar.getInstance().before(this.deadline)) {
			return test();
		}
		LOG.info(getJobName() + ": timeup " + this.dl);
		return true;
	}

	public synchronized void submitJob() {
		this.alive = true;
	}

	public synchronized void killJob() {
		this.alive = false;
	}

	public synchronized void progress() {
		// Logs on calls 0, 1000, 2000 and so on.
		if (this.nProcess % 1000L == 0L)
		    LOG.info(getJobName()+": running");
		this.nProcess += 1L;
	}
}
