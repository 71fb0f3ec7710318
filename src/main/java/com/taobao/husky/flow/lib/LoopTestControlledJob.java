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

	private int status = -1;

	private String dl;

	public abstract boolean test();

	public LoopTestControlledJob(Configuration conf) throws Exception {
		super(conf);
		this.nProcess = 0L;
		this.dl = conf.get("husky.flow.onim.deadline");
		if ((this.dl == null) || (this.dl.isEmpty()))
			throw new IOException("no deadline set: " + getJobName());
		try {
			// Sets the time of today. "063000" gives 06:30:00. Fewer than six digits is rejected.
			// Calendar is lenient, so "250000" rolls into the next day.
			this.deadline.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.dl.substring(0, 2)));
			this.deadline.set(Calendar.MINUTE, Integer.parseInt(this.dl.substring(2, 4)));
			this.deadline.set(Calendar.SECOND, Integer.parseInt(this.dl.substring(4, 6)));
		} catch (Exception e) {
			throw new IOException("Invalid deadline set: " + getJobName()
					+ ". Specify deadline in 'HHmmss' format.");
		}
	}

	/**
	 * Runs once as the job starts, after the tag-file checks.
	 */
	protected synchronized void assemble() throws Exception {
	}

	/**
	 * @return 0 when the condition holds, a negative value to keep polling, a positive value to
	 *         fail at once
	 */
	public synchronized int status() throws Exception {
		return test() ? 0 : -1;
	}

	/**
	 * Any error from status() fails the job at once.
	 */
	private int poll() {
		try {
			this.status = status();
		} catch (Exception e) {
			LOG.warn(getJobName() + ": " + e);
			this.status = 1;
		}
		return this.status;
	}

	/**
	 * After a timeout, the status is polled once more, so the job fails unless the condition holds
	 * by then.
	 */
	public synchronized boolean isJobSuccessful() {
		if (!isJobComplete())
			return false;
		return this.status == 0 || (this.status < 0 && poll() == 0);
	}

	public synchronized boolean isJobComplete() {
		if (this.status >= 0)
			return true;
		if (Calendar.getInstance().before(this.deadline)) {
			return poll() >= 0;
		}
		LOG.info(getJobName() + ": timeup " + this.dl);
		return true;
	}

	public synchronized void submitJob() throws Exception {
		assemble();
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
