/*
 * Declares one setup method that takes a Configuration and returns a boolean.
 */
package com.taobao.husky.flow;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public interface Setupable {
	public boolean setup(Configuration conf) throws IOException, InterruptedException;
}
