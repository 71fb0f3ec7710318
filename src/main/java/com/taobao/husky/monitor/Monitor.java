/*
 * Defines the monitor lifecycle: setup once with the job configuration, monitor with the job's
 * counters, then montify to send notifications of what was found.
 */
package com.taobao.husky.monitor;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counters;

public interface Monitor {

	/**
	 * init monitor(xml parser, etc.)
	 */
	public void setup(Configuration conf) throws IOException, InterruptedException;

	/**
	 * monitor counters
	 */
	public void monitor(Counters counters) throws IOException, InterruptedException;

	/**
	 * send mail
	 */
	public void montify() throws IOException, InterruptedException;

}
