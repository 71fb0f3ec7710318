/*
 * Wraps a MapReduce Job in a state machine driven by package-private checkState and submit calls.
 * checkState moves a WAITING job to READY once its dependencies finish, or to DEPENDENT_FAILED if
 * one fails. submit runs setup, which uses marker files beside the output path (.busy, .done,
 * .fail) to block, cancel or skip a run, and then submits the job and sets RUNNING. Later
 * checkState calls poll progress, and on completion cleanup runs the pluggable hook, deletes
 * configured dirs, saves counters and touches .done or .fail. Synchronized methods guard the
 * shared state, message and job.
 */
package com.taobao.husky.flow;

import com.taobao.husky.lib.MultipleInputFormat;
import com.taobao.husky.monitor.JobMonitor;
import com.taobao.husky.monitor.Monitor;
import com.taobao.husky.util.HadoopUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

public class ControlledJob {

    private static final Log LOG = LogFactory.getLog(ControlledJob.class);

    protected Job job; // mapred job

    /**
     * Jobs that must finish before this one becomes READY; null counts as no dependencies.
     */
    private List<ControlledJob> dependingJobs;

    /**
     * SUCCESS, FAILED and DEPENDENT_FAILED are terminal (see isComplete); SETUP, SUBMIT and
     * CLEANUP are set while setup, submit or cleanup is in progress.
     */
    public static enum State {
        SUCCESS, WAITING, RUNNING, READY, SUBMIT, FAILED, DEPENDENT_FAILED, SETUP, CLEANUP,
    }

    private State state;

    /**
     * Identifier assigned through setJobID; getJobID returns this, not the MapReduce id.
     */
    private String controlID;

    /**
     * Last status line, built by updateJobState with the job name and state as prefix.
     */
    private String message;

    /**
     * Last progress line logged; progress logs only when the text differs from this.
     */
    private String oldProgress;

    /**
     * Read from Config.JOB_NAME rather than Job.getJobName, and used to build the .cancel and
     * .force keys.
     */
    private String jobName;

    /**
     * Output directory; its siblings with .busy, .done, .fail and .counter suffixes are the marker
     * files.
     */
    private Path output;

    private Setupable setup;

    private Cleanupable cleanup;

    private Monitor monitor;

    private FileSystem fs;

    /**
     * Descriptive strings reported by getJobInfo after submission.
     */
    private String inputPath;
    private String outputPath;

    private String mapClass;
    private String reduceClass;

    /**
     * Construct a job.
     * @param job a mapreduce job to be managed.
     * @param dependingJobs a list of jobs the current job depends on
     */
    public ControlledJob(Job job, List<ControlledJob> dependingJobs)
            throws Exception {
        this.job = job;
        this.dependingJobs = dependingJobs;
        this.state = State.WAITING;
        this.controlID = "unassigned";
        this.message = "just initialized";

        Configuration conf = job.getConfiguration();

        this.jobName = conf.get(Config.JOB_NAME);

        this.inputPath = conf.get("mapred.input.dir");
        this.outputPath = conf.get("mapred.output.dir");
        this.mapClass = conf.get("mapreduce.map.class");
        this.reduceClass = conf.get("mapreduce.reduce.class");

        // Path rejects a null or empty string, so the configuration must name an output directory.
        this.output = new Path(outputPath);

        // Setup, cleanup and monitor implementations come from the configuration; the default
        // Setup and Cleanup always return true, and JobMonitor is the default monitor.
        this.setup = ReflectionUtils.newInstance(
            conf.getClass(Config.JOB_SETUP_CLASS, Setup.class,
                Setupable.class), conf);

        this.cleanup = ReflectionUtils.newInstance(
            conf.getClass(Config.JOB_CLEANUP_CLASS, Cleanup.class,
                Cleanupable.class), conf);

        this.monitor = ReflectionUtils.newInstance(
            conf.getClass(Config.JOB_MONITOR_CLASS, JobMonitor.class,
                Monitor.class), conf);

        this.fs = FileSystem.get(conf);

        // With several inputs, the per-path mapper map replaces the single input dir and map
        // class; entries a->M1 and b->M2 give input "a,b" and mapper "M1,M2".
        if (MultipleInputFormat.class.isAssignableFrom(job.getInputFormatClass())) {
            Map<Path, MultipleInputFormat.MapperIndex> m = MultipleInputFormat.getMapperIndexMap(conf);
            inputPath = "";
            mapClass = "";
            for (Map.Entry<Path, MultipleInputFormat.MapperIndex> entry : m.entrySet()) {
                inputPath += entry.getKey().toString() + ",";
                mapClass += entry.getValue().getMapper().getName() + ",";
            }
            // Removes the trailing comma; this assumes at least one entry, since with none
            // substring(0, -1) throws.
            inputPath = inputPath.substring(0, inputPath.length() - 1);
            mapClass = mapClass.substring(0, mapClass.length() - 1);
        }
    }

    /**
     * Construct a job.
     * @param conf mapred job configuration representing a job to be managed.
     * @throws Exception
     */
    public ControlledJob(Configuration conf) throws Exception {
        // Starts with no dependencies; they can be added while the job is still WAITING.
        this(new Job(conf), null);
    }

    @Override
    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("\njob name:\t").append(job.getJobName()).append("\n");
        strb.append("job mapred id:\t").append(job.getJobID()).append("\n");
        if (dependingJobs == null || dependingJobs.size() == 0) {
            strb.append("job has no depending job");
        } else {
            strb.append("job has ").append(dependingJobs.size())
                    .append(" dependeng jobs:\n");
            for (int i = 0; i < dependingJobs.size(); i++) {
                strb.append("\t depending job ").append(i).append(":\t");
                // Lists each dependency by its MapReduce job name.
                strb.append((dependingJobs.get(i)).getJobName()).append("\n");
            }
        }
        return strb.toString();
    }

    /**
     * Because the tracking URL is read first, an exception from it is swallowed and the list comes
     * back empty.
     */
    public synchronized List<String> getJobInfo() {
        List<String> info = new ArrayList<String>();
        try {
            info.add("tracking: " + job.getTrackingURL());
            info.add("input: " + inputPath);
            info.add("output: " + outputPath);
            info.add("mapper: " + mapClass);
            info.add("reducer: " + reduceClass);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * @return the job name of this job
     */
    public String getJobName() {
        return job.getJobName();
    }

    /**
     * @return the job ID of this job
     */
    public String getJobID() {
        // Returns the assigned id, "unassigned" until setJobID is called; the MapReduce id comes
        // from getMapredJobID.
        return this.controlID;
    }

    /**
     * Set the job ID for this job.
     * @param id the job ID for this job.
     */
    public void setJobID(String id) {
        this.controlID = id;
    }

    public JobID getMapredJobID() {
        return this.job.getJobID();
    }

    /**
     * @return the mapred job of this job
     */
    public synchronized Job getJob() {
        return this.job;
    }

    /**
     * Set the mapred job for this job.
     * @param job the mapred job for this job.
     */
    public synchronized void setJob(Job job) {
        this.job = job;
    }

    /**
     * @return the state of this job
     */
    public synchronized State getJobState() {
        return this.state;
    }

    /**
     * Set the state of this job.
     * @param state the new state
     */
    protected synchronized void setJobState(State state) {
        this.state = state;
    }

    /**
     * @return the message of this job
     */
    public synchronized String getMessage() {
        return this.message;
    }

    /**
     * Set the message for this job.
     * @param message the message for this job.
     */
    public synchronized void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the depending jobs of this job
     */
    public synchronized List<ControlledJob> getDependentJobs() {
        // Returns the live list, not a copy, and may be null.
        return this.dependingJobs;
    }

    /**
     * @return true if this job has depending jobs
     */
    public synchronized boolean hasDependentJobs() {
        return !(dependingJobs == null || dependingJobs.isEmpty());
    }

    /**
     * Add a job to this jobs' dependency list.
     * Dependent jobs can only be added while a Job is waiting to run, not during
     * or afterwards.
     * @param dependingJob Job that this Job depends on.
     * @return <tt>true</tt> if the Job was added.
     */
    public synchronized boolean addDependingJob(ControlledJob dependingJob) {
        // Once a job leaves WAITING, checkState no longer reads this list, so later additions are
        // refused.
        if (this.state == State.WAITING) { // only allowed in WAITING state
            if (this.dependingJobs == null) {
                this.dependingJobs = new ArrayList<ControlledJob>();
            }
            return this.dependingJobs.add(dependingJob);
        }
        return false;
    }

    /**
     * Add jobs to this jobs' dependency list; only allowed while waiting.
     * @param dependingJobs Jobs that this Job depends on.
     * @return <tt>true</tt> if the list changed.
     */
    public synchronized boolean addDependingJobs(List<ControlledJob> dependingJobs) {
        if (this.state == State.WAITING) { // only allowed in WAITING state
            if (this.dependingJobs == null) {
                this.dependingJobs = new ArrayList<ControlledJob>();
            }
            return this.dependingJobs.addAll(dependingJobs);
        }
        return false;
    }

    /**
     * @return true if this job is in a complete state
     */
    public synchronized boolean isComplete() {
        // READY, SETUP, SUBMIT, RUNNING and CLEANUP all count as incomplete.
        return this.state == State.FAILED ||
                this.state == State.DEPENDENT_FAILED ||
                this.state == State.SUCCESS;
    }

    /**
     * Decides from marker files whether to run, in a fixed order: an existing .busy blocks first,
     * then cancel, then force, which deletes .done before the .done check so that the job runs
     * again.
     */
    public synchronized void setup() {
        try {
            updateJobState(State.SETUP, "checking tag files");

            // Markers are siblings of the output dir; output /d/out gives /d/out.busy, /d/out.done
            // and /d/out.fail.
            Path busy = output.suffix(".busy");
            Path done = output.suffix(".done");
            Path fail = output.suffix(".fail");

            Configuration conf = job.getConfiguration();

            // A .busy marker is left by a run that has not yet reached cleanup, so this job
            // becomes DEPENDENT_FAILED without touching any files.
            if (fs.exists(busy)) {
                updateJobState(State.DEPENDENT_FAILED, busy + " exists");
                return;
            }
            // Cancel reports SUCCESS, so jobs that depend on this one still proceed.
            if (conf.getBoolean(jobName + ".cancel", false)) {
                updateJobState(State.SUCCESS, "cancel launch");
                return;
            }
            if (conf.getBoolean(jobName + ".force", false)) {
                updateJobState(State.SETUP, "force launch, delete " + done);
                HadoopUtils.delete(done, fs);
            }
            // An existing .done skips the run and counts as SUCCESS.
            if (fs.exists(done)) {
                updateJobState(State.SUCCESS, done + " exists");
                return;
            }

            // Claims the output with .busy, then clears an old .fail and old output so the new run
            // starts empty.
            HadoopUtils.touchz(busy, fs);
            HadoopUtils.delete(fail, fs);
            HadoopUtils.delete(output, fs);

            // State stays SETUP only when every step here succeeds, and submit checks for exactly
            // that.
            if (!setup.setup(conf)) {
                updateJobState(State.FAILED, "setup failed, touch " + fail);
                HadoopUtils.touchz(fail, fs);
                HadoopUtils.delete(busy, fs);
                return;
            }
            monitor.setup(conf);
        } catch (Exception e) {
            // cleanup then writes .fail and removes .busy whenever isJobSuccessful is false.
            updateJobState(State.FAILED, "setup failed: " + StringUtils.stringifyException(e));
            cleanup();
        }
    }

    /**
     * Finishes a run: each path, including the exception path, tries to leave either .fail or
     * .done and to remove .busy.
     */
    public synchronized void cleanup() {
        try {
            Path busy = output.suffix(".busy");
            Path done = output.suffix(".done");
            Path fail = output.suffix(".fail");

            Configuration conf = job.getConfiguration();

            // A failed or unreachable MapReduce job skips the hook, the deletions and the
            // counters.
            if (!isJobSuccessful()) {
                updateJobState(State.FAILED, "job failed, touch " + fail);
                HadoopUtils.touchz(fail, fs);
                HadoopUtils.delete(busy, fs);
                return;
            }

            updateJobState(State.CLEANUP, "cleanup job");
            if (!cleanup.cleanup(conf)) {
                updateJobState(State.FAILED, "cleanup failed, touch " + fail);
                HadoopUtils.touchz(fail, fs);
                HadoopUtils.delete(busy, fs);
                return;
            }

            // The delete list is parsed through FileInputFormat, so it takes the same
            // comma-separated syntax as input paths; "a,b" deletes a and b.
            if (conf.get(Config.JOB_DELETE_DIR) != null) {
                Job tmp = new Job();
                FileInputFormat.setInputPaths(tmp, conf.get(Config.JOB_DELETE_DIR));
                Path[] paths = FileInputFormat.getInputPaths(tmp);
                for (Path path : paths) {
                    updateJobState(State.CLEANUP, "deleting " + path);
                    HadoopUtils.delete(path, fs);
                }
            }

            // Counters are optional: an exception leaves them null and skips saving and
            // monitoring, but the job can still reach SUCCESS.
            Counters counters = null;
            try {
                counters = getCounters();
            } catch (Exception e) {
            }
            if (counters != null) {
                Path counter = output.suffix(".counter");
                updateJobState(State.CLEANUP, "saving counter to " + counter);
                HadoopUtils.saveCounter(counters, counter, fs);

                updateJobState(State.CLEANUP, "monitor counters");
                monitor.monitor(counters);
                monitor.montify();
            }

            // .done is touched before .busy is deleted, so at no moment does neither marker exist.
            updateJobState(State.SUCCESS, "job success, touch " + done);
            HadoopUtils.touchz(done, fs);
            HadoopUtils.delete(busy, fs);
        } catch (Exception e) {
            updateJobState(State.FAILED, "cleanup failed: " + StringUtils.stringifyException(e));
            try {
                HadoopUtils.touchz(output.suffix(".fail"), fs);
                HadoopUtils.delete(output.suffix(".busy"), fs);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @return the counters of the mapred job
     */
    public synchronized Counters getCounters() throws Exception {
        return job.getCounters();
    }

    /**
     * @return true if the mapred job succeeded, false otherwise or on error
     */
    protected synchronized boolean isJobSuccessful() {
        try {
            return this.job.isSuccessful();
        } catch (Exception ioe) {
            return false;
        }
    }

    /**
     * @return true if the mapred job is complete, false otherwise or on error
     */
    public synchronized boolean isJobComplete() {
        try {
            return this.job.isComplete();
        } catch (Exception ioe) {
            return false;
        }
    }

    protected synchronized void submitJob() throws Exception {
        job.submit();
    }

    /**
     * A failed kill marks the job FAILED but does not run cleanup.
     */
    protected synchronized void killJob() {
        try {
            job.killJob();
        } catch (Exception ioe) {
            updateJobState(State.FAILED, StringUtils.stringifyException(ioe));
        }
    }

    /**
     * Percentages are rounded to whole numbers, so small changes are not logged; any exception is
     * swallowed.
     */
    protected synchronized void progress() {
        try {
            String newProgress = String.format("%s: Map: %s, Reduce: %s",
                job.getJobName(),
                StringUtils.formatPercent(job.mapProgress(), 0), StringUtils.formatPercent(job
                    .reduceProgress(), 0));
            if (!newProgress.equals(oldProgress)) {
                LOG.info(newProgress);
                oldProgress = newProgress;
            }
        } catch (Exception ioe) {
        }
    }

    /**
     * Sets the state and message together and logs them; job name wc and state RUNNING give "wc:
     * RUNNING: job submitted".
     */
    protected synchronized void updateJobState(State state, String message) {
        this.state = state;
        this.message = getJobName() + ": " + state + ": " + message;
        LOG.info(this.message);
    }

    /**
     * Once MapReduce reports completion, cleanup moves the job to SUCCESS or FAILED; on an
     * exception the job is failed, killed and cleaned up.
     */
    private synchronized void checkRunningState() {
        try {
            progress();
            if (isJobComplete()) {
                cleanup();
            }
        } catch (Exception ioe) {
            updateJobState(State.FAILED, StringUtils.stringifyException(ioe));
            try {
                killJob();
                cleanup();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Check the state of this job. The state may
     * remain the same, become READY, or DEPENDENT_FAILED.
     */
    synchronized void checkState() {
        // Running jobs are polled first; cleanup may change the state, and the WAITING test below
        // then returns for any non-WAITING state.
        if (this.state == State.RUNNING) {
            checkRunningState();
        }
        if (this.state != State.WAITING) {
            return;
        }
        if (this.dependingJobs == null || this.dependingJobs.size() == 0) {
            updateJobState(State.READY, "no depending jobs");
            return;
        }
        // Walks the dependencies in order: the first one that is WAITING, READY or RUNNING keeps
        // this job WAITING, the first failed one makes it DEPENDENT_FAILED, and READY is reached
        // only when the loop gets to the last one without breaking; with states SUCCESS, RUNNING,
        // FAILED it stops at index 1.
        ControlledJob pred = null;
        int n = this.dependingJobs.size();
        for (int i = 0; i < n; i++) {
            pred = this.dependingJobs.get(i);
            // Checking recursively also polls a running dependency, so a completion anywhere in
            // the chain is seen in one pass.
            pred.checkState();
            State s = pred.getJobState();
            if (s == State.WAITING || s == State.READY || s == State.RUNNING) {
                break; // a pred is still not completed, continue in WAITING
                // state
            }
            if (s == State.FAILED || s == State.DEPENDENT_FAILED) {
                updateJobState(State.DEPENDENT_FAILED, "depending job " + i
                        + " with jobID " + pred.getJobID() + " failed: "
                        + pred.getMessage());
                break;
            }
            // pred must be in success state
            if (i == n - 1) {
                updateJobState(State.READY, "all depending jobs success");
            }
        }
    }

    /**
     * Submits only if setup left the state at SETUP; cancel, .done, .busy and setup failures each
     * leave another state and return here.
     */
    synchronized void submit() {
        try {
            setup();

            if (getJobState() != State.SETUP) {
                return;
            }

            updateJobState(State.SUBMIT, "submitting job");
            submitJob();
            // Each info line is logged as a SUBMIT message.
            for (String info : getJobInfo()) {
                updateJobState(State.SUBMIT, info);
            }
            updateJobState(State.RUNNING, "job submitted");
        } catch (Exception ioe) {
            // cleanup on a submission error records .fail and removes .busy.
            updateJobState(State.FAILED, "submit error: " + StringUtils.stringifyException(ioe));
            cleanup();
        }
    }

    /**
     * Default hooks used when no class is configured; both always succeed.
     */
    private static class Setup implements Setupable {
        @Override
        public boolean setup(Configuration conf) {
            return true;
        }
    }

    private static class Cleanup implements Cleanupable {
        @Override
        public boolean cleanup(Configuration conf) {
            return true;
        }
    }

}
