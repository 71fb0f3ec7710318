/*
 * Produces a single SkynetTestControlledJob from the given configuration, wrapped in a fixed-size
 * list with one element.
 */
package com.taobao.husky.flow.lib;

import org.apache.hadoop.conf.Configuration;
import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobFactory;

import java.util.Arrays;
import java.util.List;

/**
 * 根据xml，产生作业
 * 
 */
public class SkynetTestJobFactory extends JobFactory 
{

  @Override
  protected List<ControlledJob> create(Configuration conf) throws Exception 
  {
    return Arrays.asList(new SkynetTestControlledJob(conf));
  }
  
}
