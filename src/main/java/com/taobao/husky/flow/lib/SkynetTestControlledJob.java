/*
 * Polls a status endpoint built from configuration to decide whether data has succeeded. assemble
 * must run first to build queryUrl from the husky.flow.test.skynet keys. status then fetches the
 * first response line and maps it to a code, and test reports success only when that code is 0.
 */
package com.taobao.husky.flow.lib;

import org.apache.hadoop.conf.Configuration;
import com.taobao.husky.flow.ControlledJob;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 轮询skynet来决定数据是否SUCCESS
 * 
 */
public class SkynetTestControlledJob extends LoopTestControlledJob 
{
  private static final Log LOG = LogFactory.getLog(SkynetTestControlledJob.class);

  private URL queryUrl;

  private Configuration conf;
  

  public SkynetTestControlledJob(Configuration conf) throws Exception 
  {
    super(conf);
    this.conf = conf;
  }

  @Override
  protected synchronized void assemble() throws Exception 
  {
    // This key has no default, so a missing url gives the string "null?id=...", which the URL
    // constructor rejects.
    String url = this.conf.get("husky.flow.test.skynet.url");
    
    String id = this.conf.get("husky.flow.test.skynet.id");
    String name = this.conf.get("husky.flow.test.skynet.name", "");
    String date = this.conf.get("husky.flow.test.skynet.date", "");
    
    // Example: base B, id 7 and no date yield B?id=7&date=. The values are not URL-encoded, and a
    // missing id becomes the text "null".
    this.queryUrl = new URL(url + "?id=" + id + "&date=" + date);
    this.updateJobState(ControlledJob.State.SETUP, "id: " + id + ", name: " + name + ", date: " + date);
  }

  @Override
  public boolean test() 
  {
    try
    {
      return status() == 0;
    }
    catch (Exception e)
    {
      // Network or parse errors count as not successful instead of failing the caller.
      return false;
    }
  }

  @Override
  public synchronized int status() throws Exception 
  {
    int status;
    // The first response line must be an integer. An empty response makes parseInt throw, which
    // fails the job at once.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.queryUrl.openStream())))
    {
      status = Integer.parseInt(reader.readLine());
    }
    
    // -1 and 0 pass through unchanged, 1 becomes -2, and any other value, such as 5, becomes 1.
    if (status == -1) 
    {
      return status;
    } 
    else if (status == 0) 
    {
      return status;
    } 
    else if (status == 1) 
    {
      return -2;
    } 
    else 
    {
      return 1;
    }
  }

}
