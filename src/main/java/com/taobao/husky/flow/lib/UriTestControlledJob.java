package com.taobao.husky.flow.lib;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class UriTestControlledJob extends LoopTestControlledJob {
private static final Log LOG = LogFactory.getLog(UriTestControlledJob.class);

	private static enum Type {
		hdfs, local
	}

	private Path doneFlag;

	private Type type;

	private FileSystem fs;

	private File file;

	public UriTestControlledJob(Configuration conf) throws Exception {
		super(conf);
		String df = conf.get("husky.flow.fmim.done.flag");
		if ((df == null) || (df.isEmpty()))
			throw new IOException("no done flag set: " + getJobName());
		LOG.info("check flag: " + df);
		if (df.startsWith("file://")) {
			this.type = Type.local;
			this.file = new File(df.substring("file://".length()));
		} else {
			this.type = Type.hdfs;
			this.doneFlag = new Path(df);
			this.fs = FileSystem.get(conf);
		}
	}

	public boolean test() {
		try {
			// Any error from the file system counts as "not there yet" and keeps polling.
			if (this.type.equals(Type.hdfs))
				return this.fs.exists(this.doneFlag);
			else
				return this.file.exists();
		} catch (Exception e) {
		}
		return false;
	}
}
