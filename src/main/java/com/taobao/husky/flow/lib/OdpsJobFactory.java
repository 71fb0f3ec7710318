/*
 * Builds one OdpsJob for each configuration and returns it in a fixed-size list with a single
 * element.
 */
package com.taobao.husky.flow.lib;

import org.apache.hadoop.conf.Configuration;
import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobFactory;

import java.util.Arrays;
import java.util.List;

public class OdpsJobFactory extends JobFactory 
{

  @Override
  protected List<ControlledJob> create(Configuration conf) throws Exception 
  {
    return Arrays.asList(new OdpsJob(conf));
  }

}
