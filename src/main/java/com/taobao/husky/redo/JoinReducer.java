/*
 * Base reducer for the second join step, keyed by the LongWritable record ids that JoinStep2Mapper
 * emits. reduce calls reset, then update with a fresh stream over each value's bytes, then output.
 * All three hooks do nothing unless a subclass overrides them.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class JoinReducer<K2, V2> extends
		Reducer<LongWritable, ByteString, K2, V2> {

	protected void reduce(LongWritable key, Iterable<ByteString> values,
			Reducer<LongWritable, ByteString, K2, V2>.Context context)
			throws IOException, InterruptedException {
		reset(context);
		for (ByteString value : values) {
			update(value.newInput(), context);
		}
		output(context);
	}

	protected void reset(Reducer<LongWritable, ByteString, K2, V2>.Context context)
			throws IOException, InterruptedException {
	}

	protected void update(InputStream input,
			Reducer<LongWritable, ByteString, K2, V2>.Context context)
			throws IOException, InterruptedException {
	}

	protected void output(Reducer<LongWritable, ByteString, K2, V2>.Context context)
			throws IOException, InterruptedException {
	}
}
