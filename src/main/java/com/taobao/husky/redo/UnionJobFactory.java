/*
 * Builds the job list for a union run. When husky.redo.union.split.dimension is false, the given
 * configuration becomes the only job. Otherwise two chained configurations are derived from it.
 * Step 1 counts records per key and dimension and writes split tables, with UnionSplitTables named
 * as its cleanup class. Step 2 reruns the union and reads those tables from the shared .conf path.
 * Both steps take their paths from the original mapred.output.dir, and step 2 is made to depend on
 * step 1.
 */
package com.taobao.husky.redo;

import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;

public class UnionJobFactory extends JobFactory {

	private static void setJobName(Configuration conf, int step) {
		String name = conf.get("mapred.job.name");
		// Inserts the step into every ': ' of the name, e.g. 'redo: sales' becomes 'redo.step1:
		// sales'.
		name = name.replace(": ", ".step" + step + ": ");
		conf.set("mapred.job.name", name);
	}
    private static String getStep1Output (Configuration conf) {
        return conf.get("mapred.output.dir").concat(".1");
    }
    private static String getSplitConf (Configuration conf) {
        return conf.get("mapred.output.dir").concat(".conf");
    }

	public static Configuration createStep1Job(Configuration jobConf) {
		// A JobConf, so that the old key names set here also set the new ones the job reads.
		Configuration conf = new JobConf(jobConf);
		setJobName(conf, 1);

		conf.setBoolean("husky.redo.union.count.dimension", true);
		conf.setBoolean("mapred.output.compress", false);
		
		// Must be set before the output dir is rewritten below. With output '/out' the table path
		// is '/out.conf', the same path step 2 computes from its unchanged dir, while step 1
		// writes to '/out.1'.
		conf.set("husky.redo.union.split.table", getSplitConf(conf));
		conf.set("mapred.output.dir", getStep1Output(conf));
        conf.set("mapreduce.reduce.class", UnionSplitTables.Reducer.class.getName());
		conf.set("mapred.mapoutput.value.class", Message.UnionDimension.class.getName());
		conf.set("mapred.output.key.class", "com.google.protobuf.LiteralByteString");
		conf.set("mapred.output.value.class", "com.google.protobuf.LiteralByteString");
		conf.set("mapreduce.outputformat.class",
				"org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat");
		conf.set("husky.flow.job.cleanup.class", UnionSplitTables.class.getName());
		
		return conf;
	}

	public static Configuration createStep2Job(Configuration jobConf) {
		Configuration conf = new Configuration(jobConf);
		setJobName(conf, 2);

		conf.setBoolean("husky.redo.union.count.dimension", false);

		conf.set("husky.redo.union.split.table", getSplitConf(conf));
		// Step 2 keeps the original output dir, so this again yields step 1's '/out.1', passed
		// under the delete-dir key.
		conf.set("husky.flow.job.delete.dir", getStep1Output(conf));

		return conf;
	}
	

    @Override
    protected List<ControlledJob> create(Configuration conf) throws Exception {
		if (conf.getBoolean("husky.redo.union.split.dimension", false)) {
			ControlledJob job1 = new ControlledJob(createStep1Job(conf));
			ControlledJob job2 = new ControlledJob(createStep2Job(conf));
			
			// Makes step 2 wait for step 1, whose output and table it reads.
			job2.addDependingJob(job1);
			return Arrays.asList(job1, job2);
		} else {
			ControlledJob job = new ControlledJob(conf);
			return Arrays.asList(job);
		}
    }

	
}
