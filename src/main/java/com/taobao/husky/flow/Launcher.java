/*
 * Command-line entry that runs one named job or flow to the end. Hadoop generic options are parsed
 * first, and the first remaining argument is the name. The JobControl runs on its own thread while
 * the main thread checks once a second whether all jobs have finished. A shutdown hook stops the
 * control and kills and cleans up any job still running.
 */
package com.taobao.husky.flow;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

public class Launcher {
	private static final Log LOG = LogFactory.getLog(Launcher.class);

	private static class Cleanup extends Thread {
		private JobControl jobControl;

		public Cleanup(JobControl jobControl) {
			this.jobControl = jobControl;
		}

		public void run() {
			jobControl.stop();
			for (ControlledJob job : jobControl.getRunningJobList()) {
				LOG.info("killing job: " + job.getJobName());
				job.killJob();
				LOG.info("cleanup job: " + job.getJobName());
				job.cleanup();
			}
		}
	}

	public static void launch(Configuration conf, String name)
			throws Exception {
		JobControl jobControl = new JobControl(name);
		List<ControlledJob> jobList = JobFactory.create(conf, name);
		jobControl.addJobList(jobList);
		new Thread(jobControl).start();
		// Registered after the control thread starts, so an interrupt during the run still kills
		// running jobs.
		Runtime.getRuntime().addShutdownHook(new Cleanup(jobControl));
		while (!jobControl.allFinished())
			Thread.sleep(1000);
		jobControl.stop();
	}

	private static void usage(int status) {
		System.err.println("Usage: Launcher NAME");
		System.exit(status);
	}

	public static void main(String[] args) throws Exception {
		GenericOptionsParser options = new GenericOptionsParser(args);
		String[] remainingArgs = options.getRemainingArgs();
		// Without a name, the program prints usage and exits with status 255.
		if ((remainingArgs == null) || (remainingArgs.length < 1)) {
			usage(255);
		}

		Configuration conf = options.getConfiguration();
		String flowName = remainingArgs[0];

		launch(conf, flowName);
	}
}
