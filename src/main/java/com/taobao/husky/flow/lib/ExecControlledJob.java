/*
 * Runs an external command as a job. The command comes from husky.flow.exec.command and is split
 * on spaces. Extra environment entries come from comma-separated key=value pairs, and
 * husky.flow.exec.workdir optionally sets the working directory. Completion is found by asking the
 * process for its exit value, which it has only once it has ended.
 */
package com.taobao.husky.flow.lib;

import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.util.ConfUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class ExecControlledJob extends ControlledJob {
private static final Log LOG = LogFactory.getLog(ExecControlledJob.class);

	private ProcessBuilder processBuilder;

	private Process process;

	private int exitValue;

	public ExecControlledJob(Configuration conf) throws Exception {
		super(conf);
		String command = conf.get("husky.flow.exec.command");
		// A missing or empty command fails at construction, before the job is added to any
		// control.
		if ((command == null) || (command.isEmpty()))
			throw new IOException("no command set: " + getJobName());
		this.processBuilder = new ProcessBuilder(ConfUtils.asList(command, " "));
		// The command writes where the Launcher writes: a pipe that nothing reads would stop it
		// once full.
		this.processBuilder.redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT);
		LOG.info(command);
		String env = conf.get("husky.flow.exec.env");
		this.processBuilder.environment().putAll(ConfUtils.asMap(env, ",", "="));

		String workdir = conf.get("husky.flow.exec.workdir");
		if ((workdir != null) && (!workdir.isEmpty()))
			this.processBuilder.directory(new File(workdir));
	}

	protected synchronized boolean isJobSuccessful() {
		// A command that failed to start has no process and is not successful.
		if (this.process == null || !isJobComplete())
			return false;
		return this.exitValue == 0;
	}

	public synchronized boolean isJobComplete() {
		try {
			// exitValue throws IllegalThreadStateException while the process still runs; once it
			// returns, the value is kept for isJobSuccessful, so 0 means success.
			this.exitValue = this.process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	protected synchronized void submitJob() {
		try {
			this.process = this.processBuilder.start();
		} catch (Exception e) {
			// A command that cannot be started surfaces as an unchecked exception from submit.
			throw new RuntimeException(e);
		}
	}

	protected synchronized void killJob() {
		this.process.destroy();
	}

	protected synchronized void progress() {
	    LOG.info(getJobName()+": running");
	}
}
