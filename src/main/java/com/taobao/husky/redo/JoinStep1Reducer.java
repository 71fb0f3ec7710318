/*
 * Reduce side of step one. For each key it gathers the ids of records referring to that key
 * together with the key's own data. It writes JoinData records of at most maxIdCount ids each.
 * Records flushed before the data arrives carry ids only. If data for such a key arrives later, it
 * goes to a per-task "foreign" SequenceFile so step two can attach it. Counters classify each key.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class JoinStep1Reducer extends
		Reducer<ByteString, Message.JoinData, ByteString, Message.JoinData> {
	int maxIdCount;

	enum Counters {
		DATA_UNUSED, DATA_JOINED, DATA_UNJOINED, DATA_PARTIAL_JOINED;
	}

	Message.JoinData.Builder valb = Message.JoinData.newBuilder();

	/**
	 * Opened in setup next to the task's part output and closed in cleanup.
	 */
	SequenceFile.Writer foreign;

	protected void setup(Reducer.Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		maxIdCount = conf.getInt(Config.JOIN_MAX_ID_COUNT, 1000000);

		Path path = FileOutputFormat.getPathForWorkFile(context, "foreign", "");
		foreign = SequenceFile.createWriter(path.getFileSystem(conf), conf,
				path, context.getOutputKeyClass(), valb.getData().getClass());
	}

	protected void cleanup(Reducer.Context context) throws IOException,
			InterruptedException {
		foreign.close();
	}

	protected void reduce(ByteString key, Iterable<Message.JoinData> values,
			Context context) throws IOException, InterruptedException {
		boolean hasUnjoined = false;
		valb.clear();
		for (Message.JoinData value : values) {
			valb.mergeFrom(value);
			if (valb.getIdCount() < maxIdCount && values.iterator().hasNext())
				continue;
			// A first flush with no ids means the key's data is never referred to, so nothing is
			// written.
			if (valb.getIdCount() == 0 && !hasUnjoined) {
				context.getCounter(Counters.DATA_UNUSED).increment(1L);
				return;
			}

			// This flush goes out with ids but no data, and step two must find the data elsewhere.
			if (!valb.hasData()) {
				hasUnjoined = true;
			}

			context.write(key, valb.build());
			// Only the ids are dropped, so data already merged rides along with every later flush.
			valb.clearId();
		}

		// Every flush carried data.
		if (!hasUnjoined) {
			context.getCounter(Counters.DATA_JOINED).increment(1L);
			return;
		}

		// Data never arrived for this key.
		if (!valb.hasData()) {
			context.getCounter(Counters.DATA_UNJOINED).increment(1L);
			return;
		}

		// Data came after some id-only flushes, so it is saved for step two to match.
		context.getCounter(Counters.DATA_PARTIAL_JOINED).increment(1L);
		foreign.append(key, valb.getData());
	}
}
