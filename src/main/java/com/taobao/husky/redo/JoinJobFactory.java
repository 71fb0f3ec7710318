package com.taobao.husky.redo;

import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;

/**
 * Splits a join into two chained jobs. Step 1 groups ids and data by join key, and step 2 maps
 * them back to record ids.
 */
public class JoinJobFactory extends JobFactory {

	private static void setJobName(Configuration conf, int i) {
		String jobName = conf.get("mapred.job.name");
		// Inserts the step number before every ": ", e.g. "etl: orders" becomes "etl.step1:
		// orders". A name without ": " is left as is.
		jobName = jobName.replace(": ", ".step" + i + ": ");
		conf.set("mapred.job.name", jobName);
	}

	private static String getStep1Output(Configuration conf) {
		// Step 1 writes beside the final output, e.g. /out becomes /out.1.
		return conf.get("mapred.output.dir").concat(".1");
	}

	public static Configuration createStep1Job(Configuration conf) {
		// Works on a copy, so the caller's Configuration is unchanged and both steps derive from
		// the same base. A JobConf, so that the old key names set here also set the new ones.
		conf = new JobConf(conf);
		setJobName(conf, 1);

		conf.set("mapred.output.dir", getStep1Output(conf));
		conf.set("mapreduce.reduce.class",
				"com.taobao.husky.redo.JoinStep1Reducer");

		if (conf.getBoolean(Config.JOIN_STEP1_USE_COMBINER, false)) {
			conf.set("mapreduce.combine.class",
					"com.taobao.husky.redo.JoinStep1Combiner");
		} else {
			// Hadoop's identity reducer, so no combiner class from the base config carries over. An
			// unset key would come back when Hadoop reloads the job's resources.
			conf.set("mapreduce.combine.class", "org.apache.hadoop.mapreduce.Reducer");
		}
		conf.set("mapred.mapoutput.key.class",
				"com.google.protobuf.LiteralByteString");
		conf.set("mapred.mapoutput.value.class",
				"com.taobao.husky.redo.Message$JoinData");
		conf.set("mapred.output.key.class",
				"com.google.protobuf.LiteralByteString");
		conf.set("mapred.output.value.class",
				"com.taobao.husky.redo.Message$JoinData");
		conf.set("mapreduce.outputformat.class",
				"org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat");
		return conf;
	}

	public static Configuration createStep2Job(Configuration conf) {
		conf = new JobConf(conf);
		setJobName(conf, 2);

		// The glob takes only part files. JoinStep2Mapper opens the foreign side files in the same
		// directory from each split's name.
		conf.set("mapred.input.dir", getStep1Output(conf).concat("/part-*"));
		conf.set("mapreduce.inputformat.class",
				"org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat");
		conf.set("mapreduce.map.class",
				"com.taobao.husky.redo.JoinStep2Mapper");
		conf.set("mapred.mapoutput.key.class",
				"org.apache.hadoop.io.LongWritable");
		conf.set("mapred.mapoutput.value.class",
				"com.google.protobuf.LiteralByteString");

		conf.set("husky.flow.job.delete.dir", getStep1Output(conf));
		return conf;
	}

	@Override
	protected List<ControlledJob> create(Configuration conf) throws Exception {
		ControlledJob step1Job = new ControlledJob(createStep1Job(conf));
		ControlledJob step2Job = new ControlledJob(createStep2Job(conf));
		// Step 2 reads step 1's output, so it must not start before step 1.
		step2Job.addDependingJob(step1Job);
		return Arrays.asList(step1Job, step2Job);
	}
}
