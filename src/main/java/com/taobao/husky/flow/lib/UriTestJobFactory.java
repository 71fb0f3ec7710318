/*
 * Factory that gives one UriTestControlledJob per job configuration that selects it through
 * husky.flow.job.factory.class.
 */
package com.taobao.husky.flow.lib;

import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class UriTestJobFactory extends JobFactory {
	protected List<ControlledJob> create(Configuration conf) throws Exception {
		return Arrays.asList(new UriTestControlledJob(conf));
	}
}
