/*
 * Checks a finished job's counters against rules read from an XML file and reports failures to a
 * file and by mail. setup parses the file named by the monitor path key into CounterConfig
 * entries. monitor runs each operator's Validable class on its counter value, collects non-null
 * results in a shared MonitorDatas builder, and appends them to the job output directory plus
 * ".monitor". montify mails the collected results. setup must run first, and without the monitor
 * path key both monitor and montify do nothing.
 */
package com.taobao.husky.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.taobao.husky.monitor.Message.MonitorData;
import com.taobao.husky.monitor.Message.MonitorDatas;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.util.ReflectionUtils;

public class JobMonitor implements Monitor {
	
	private static final Log LOG = LogFactory.getLog(JobMonitor.class);
	
	private Configuration conf;
	private FileSystem fs;
	private Validable functor;
	private Path output;
	private List<CounterConfig> cntConfigList;
	private MonitorDatas.Builder mbs;
	private StringBuilder outputString;
	
	public JobMonitor() {
		cntConfigList = null;
		mbs = null;
		outputString = null;
	}
	
	/**
	 * Default validator used when an operator gives no class name; returning null marks every
	 * value as valid.
	 */
	private static class Valid implements Validable {
		@Override
		public void setup(Configuration conf, String counterName, String cntGrpName)
				throws IOException, InterruptedException {
		}
		
		@Override
		public MonitorData doValid(String argument, long counterVal) 
				throws IOException, InterruptedException {		
			return null;
		}
	}

	@Override
	public void setup(Configuration conf) throws IOException,
			InterruptedException {
		this.conf = conf;
		fs = FileSystem.get(this.conf);
		// if customer does not specify configure file, do nothing.
		if (null != conf.get(Config.MONITOR_PATH)) {
			StaXParser xmlReader = new StaXParser(this.conf);
			try {
				cntConfigList = xmlReader.readConfig(conf.get(Config.MONITOR_PATH));
			} catch (XMLStreamException e) {
				throw new IOException("read " + conf.get(Config.MONITOR_PATH) + " failed.");
			}
			
			LOG.info(conf.get("mapred.job.name") + " create monitor with : " + conf.get(Config.MONITOR_PATH));
			for (CounterConfig cntConfig : cntConfigList) {
				LOG.info(conf.get("mapred.job.name") + " monitor info : " + cntConfig);
			}
			mbs = MonitorDatas.newBuilder();
			outputString = new StringBuilder();
			// The result file sits beside the job output, so an output dir of /out/job gives
			// /out/job.monitor.
			output = new Path(conf.get("mapred.output.dir") + ".monitor");
		}
	}

	@Override
	public void monitor(Counters counters) throws IOException,
			InterruptedException {
		// Every entry gathered in mbs so far is written, not only those added by this call. A
		// fatal operator throws out of the loop above before anything is saved.
		if (null != cntConfigList) {
			for (CounterConfig cntConfig : cntConfigList) {
				monitorCounter(cntConfig, counters);
			}
			
			LOG.info(conf.get("mapred.job.name") + " : saving monitor result to " + output.toString());
			for (MonitorData md : mbs.getMonitorDataList()) {
				MonitorData.Builder mb = md.toBuilder();
				String monResult = String.format(
						"[%s]Group[%s]Name[%s]Value[%s]LowerBound[%s]UpperBound[%s]\n",
						mb.getLevel(), mb.getGroup(), mb.getName(), mb.getValue(),
						mb.getLowerBound(), mb.getUpperBound());
				saveResult(monResult);
			}
		}
	}
	
	@Override
	public void montify() throws IOException, InterruptedException {
		Runtime run = Runtime.getRuntime();

		// Mails only when at least one result was recorded; cmd is built only for the log line.
		// The call throws only when the mail process exits with status 1.
		if (this.mbs != null && this.mbs.getMonitorDataCount() > 0) {
			String content = getOutputString();
			String subject = "Warning:" + conf.get("mapred.job.name");
			String address = String.valueOf(conf.get(Config.EMAIL_ADDRESS));
			String cmd = String.format("echo \"%s\" | %s -s %s %s", content,
					"/bin/mail", "\"" + subject + "\"", address);
			LOG.info(cmd);
			// the subject and address are passed as separate arguments and the body on stdin, so no shell parses them
			Process p = run.exec(new String[] { "/bin/mail", "-s", subject, address });
			OutputStream stdin = p.getOutputStream();
			stdin.write((content + "\n").getBytes("UTF-8"));
			stdin.close();
			if (0 != p.waitFor() && 1 == p.exitValue()) {
				throw new IOException(String.format("exceute \"%s\" failed.", cmd));
			}
		}
	}

	private void monitorCounter(CounterConfig cntConfig, Counters counters) 
			throws IOException, InterruptedException {
		Counter cnt = counters.findCounter(cntConfig.getGroupName(), cntConfig.getCounterName());
		List<Operator> ops = cntConfig.getOperator();
		// A fresh validator is built and set up for every operator, so validators keep no state
		// across operators; the argument is trimmed before use.
		for(Operator op : ops) {
			functor = ReflectionUtils.newInstance(
					getClass(op.getClassName(), Valid.class, Validable.class),
					conf
			);
			functor.setup(conf, cntConfig.getCounterName(), cntConfig.getGroupName());
			MonitorData md = functor.doValid(op.getArgument().trim(), cnt.getValue());
			// which means current counter value is valid.
			if (null == md) {
				continue;
			}
			
			// The operator's level overrides whatever level the validator set, since the output
			// and the fatal check both read it from here.
			MonitorData.Builder mb = md.toBuilder().setLevel(op.getLevelString());
			md = mb.build();
			// which means current counter value is invalid.
			mbs.addMonitorData(md);
			
			// A fatal result is recorded in mbs and logged, then throwing aborts the remaining
			// operators and counters.
			if (Config.FATAL.equals(op.getLevelString().toLowerCase())) {
				LOG.fatal(String.format("[%s]Group[%s]Name[%s]Value[%s]LowerBound[%s]UpperBound[%s]", 
						md.getLevel(), md.getGroup(), md.getName(), md.getValue(), 
						md.getLowerBound(), md.getUpperBound()));
				throw new IOException("Fatal Counter.");
			}
		}
	}
	
	private String getOutputString() throws IOException {
		// Clears the shared builder first so repeated calls do not duplicate lines.
		outputString.delete(0, outputString.length());
		for (MonitorData md : mbs.getMonitorDataList()) {
			MonitorData.Builder mb = md.toBuilder();
			outputString.append(String.format(
                    "[%s]Group[%s]Name[%s]Value[%s]LowerBound[%s]UpperBound[%s]\n",
                    mb.getLevel(), mb.getGroup(), mb.getName(), mb.getValue(),
                    mb.getLowerBound(), mb.getUpperBound()));
		}

		return outputString.toString();
	}
	
	private void saveResult(String str) throws IOException {
		OutputStream os = null;
		// Appends to an existing result file, so each result line opens and closes the stream
		// once.
		if (true == fs.exists(output))
			os = fs.append(output);
		else
			os = fs.create(output);
		os.write(str.getBytes("UTF-8"));
		os.close();
	}

	/**
	 * A null name yields the default, and an unknown class name becomes a RuntimeException
	 * wrapping ClassNotFoundException.
	 */
	public Class<?> getClass(String name, Class<?> defaultValue) {
		if (name == null)
			return defaultValue;
		try {
			return conf.getClassByName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <U> Class<? extends U> getClass(String name, Class<? extends U> defaultValue, Class<U> xface) {
		try {
			Class<?> theClass = getClass(name, defaultValue);
			// Any failure, including the interface mismatch thrown here, reaches the caller
			// wrapped once more in a RuntimeException.
			if (theClass != null && !xface.isAssignableFrom(theClass))
				throw new RuntimeException(theClass + " not " + xface.getName());
			if (theClass == null)
				return null;
			return theClass.asSubclass(xface);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
