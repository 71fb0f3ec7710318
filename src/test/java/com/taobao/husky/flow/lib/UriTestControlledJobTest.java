/*
 * Loads ut.0.xml from the test class's package and checks only that UriTestJobFactory.create runs
 * without throwing.
 */
package com.taobao.husky.flow.lib;

import org.apache.hadoop.conf.Configuration;

import org.junit.Test;

public class UriTestControlledJobTest 
{

  @Test
  public void testIsComplete() throws Exception 
  {
    Configuration conf = new Configuration();
    conf.addResource(this.getClass().getResource("ut.0.xml"));
    new UriTestJobFactory().create(conf);
  }

}
