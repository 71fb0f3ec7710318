/*
 * Adapts a Hadoop MapReduce Job to the ControlledJob lifecycle, and each overridden hook delegates
 * to the wrapped Job. Errors from the Job become fallback values (false, null, or an empty info
 * list) or a recorded FAILED state, so the status queries never throw. Only submitJob also
 * rethrows its error. The accessors all synchronize on this instance, so setJob cannot swap the
 * Job in the middle of another call.
 */
package com.taobao.husky.flow.lib;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.StringUtils;
import com.taobao.husky.flow.ControlledJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 一个MapReduce任务的封装
 * 
 */
public class OdpsJob extends ControlledJob 
{

  protected Job job; // the map reduce job

  /**
   * May be null, because the public constructor passes null. toString treats null the same as an
   * empty list.
   */
  private List<ControlledJob> dependingJobs;

  private String jobName;
  

  protected OdpsJob(Job job, List<ControlledJob> dependingJobs)
      throws Exception
  {
    super(job, dependingJobs);
    this.job = job;
    this.dependingJobs = dependingJobs;
    // Read from the job's configuration, so it stays null unless husky.flow.job.name is set, and
    // toString then prints "null".
    this.jobName = job.getConfiguration().get("husky.flow.job.name");
  }

  public OdpsJob(Configuration conf) throws Exception 
  {
    // Builds a fresh Job from conf and gives it no depending jobs.
    this(new Job(conf), null);
  }

  @Override
  public String toString() 
  {
    StringBuffer strb = new StringBuffer();
    strb.append("\njob name:\t").append(this.jobName).append("\n");
    strb.append("job mapred id:\t").append(this.job.getTrackingURL())
        .append("\n");

    if (this.dependingJobs == null || this.dependingJobs.size() == 0) 
    {
      strb.append("job has no depending job");
    } 
    else 
    {
      strb.append("job has ").append(this.dependingJobs.size())
          .append(" dependeng jobs:\n");
      for (int i = 0; i < this.dependingJobs.size(); i++)
      {
        strb.append("\t depending job ").append(i).append(":\t");
        strb.append(this.dependingJobs.get(i).getJobName()).append("\n");
      }
    }
    return strb.toString();
  }
  
  @Override
  public synchronized List<String> getJobInfo()
  {
    List<String> info = new ArrayList<String>();
    
    // If the tracking URL cannot be read, the exception is dropped and an empty list is returned.
    try{ info.add("tracking: " + this.job.getTrackingURL()); } catch (Exception e){}
    
    return info;
  }

  /**
   * @return the mapreduce job
   */
  public synchronized Job getJob() {
    return this.job;
  }

  /**
   * Set the mapreduce job
   * 
   * @param job
   *          the mapreduce job for this job.
   */
  public synchronized void setJob(Job job) {
    this.job = job;
  }

  @Override
  public synchronized Counters getCounters() 
  {
    try 
    {
      return this.job.getCounters();
    } 
    catch (IOException e) 
    {
      // Counters are unavailable here, so callers must handle a null result.
      return null;
    }
  }

  @Override
  protected synchronized boolean isJobSuccessful() 
  {
    try 
    {
      return this.job.isSuccessful();
    } 
    catch (Exception e) 
    {
      // Any error while reading the status counts as not successful instead of propagating.
      return false;
    }
  }

  @Override
  public synchronized boolean isJobComplete() 
  {
    try 
    {
      return this.job.isComplete();
    } 
    catch (Exception e) 
    {
      return false;
    }
  }

  @Override
  protected synchronized void submitJob() throws Exception 
  {
    try 
    {
      // Submit failures are recorded as FAILED state and passed on, so that submit() cleans up
      // and tags .fail instead of leaving the job RUNNING.
      this.job.submit();
    } 
    catch (Exception e) 
    {
      this.updateJobState(State.FAILED, StringUtils.stringifyException(e));
      throw e;
    }
  }
  
  @Override
  protected synchronized void killJob() 
  {
    try 
    {
      this.job.killJob();
    } 
    catch (Exception e) 
    {
      // A failed kill is recorded as FAILED with the stack trace text, but unlike submitJob it is
      // not rethrown.
      this.updateJobState(State.FAILED, StringUtils.stringifyException(e));
    }
  }

  @Override
  protected synchronized void progress() 
  {
  }

}
