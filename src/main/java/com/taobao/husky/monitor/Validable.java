/*
 * Contract for counter checks: setup binds a counter name and group, then doValid judges a value
 * against a comma-separated argument.
 */
package com.taobao.husky.monitor;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public interface Validable {

	public void setup(Configuration conf, String cntName, String cntGrpName)
			throws IOException, InterruptedException;

	public Message.MonitorData doValid(final String argument, final long cntVal)
			throws IOException, InterruptedException;
}
