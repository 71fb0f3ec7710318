/*
 * Re-keys each Feature record by its tag. Reducers keyed by LongWritable, such as
 * SingleAucEvalReducer, then see all records of one tag in one call.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class SingleAucScoreMapper extends
		Mapper<ByteString, Message.Feature, LongWritable, Message.Feature> {
	/**
	 * One LongWritable is reused for every record because the pair is serialized when written.
	 */
	private LongWritable key = new LongWritable();

	@Override
	protected void setup(
			Mapper<ByteString, Message.Feature, LongWritable, Message.Feature>.Context context)
			throws IOException, InterruptedException {
	}

	@Override
	protected void cleanup(
			Mapper<ByteString, Message.Feature, LongWritable, Message.Feature>.Context context)
			throws IOException, InterruptedException {
	}

	@Override
	protected void map(
			ByteString ignore,
			Message.Feature value,
			Mapper<ByteString, Message.Feature, LongWritable, Message.Feature>.Context context)
			throws IOException, InterruptedException {
		key.set(value.getTag());
		context.write(key, value);
	}
}
