/*
 * Declares a cleanup hook whose false result makes ControlledJob mark the job FAILED.
 */
package com.taobao.husky.flow;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public interface Cleanupable {

    public boolean cleanup(Configuration conf) throws IOException, InterruptedException;

}
