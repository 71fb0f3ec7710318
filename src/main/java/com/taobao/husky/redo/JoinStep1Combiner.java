/*
 * Combiner for step one that merges the JoinData values sharing a key. It emits whenever the
 * merged id list reaches JOIN_MAX_ID_COUNT (default 10000), and again after the last value.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

public class JoinStep1Combiner extends
		Reducer<ByteString, Message.JoinData, ByteString, Message.JoinData> {
	int maxIdCount;

	Message.JoinData.Builder valb = Message.JoinData.newBuilder();

	protected void setup(Reducer.Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		this.maxIdCount = conf.getInt(Config.JOIN_MAX_ID_COUNT, 10000);
	}

	protected void reduce(ByteString key, Iterable<Message.JoinData> values,
			Context context) throws IOException, InterruptedException {
		valb.clear();
		for (Message.JoinData value : values) {
			valb.mergeFrom(value);
			// mergeFrom appends ids and takes data when the merged value has it. Example with a
			// cap of 3 and five one-id values: one record with 3 ids after the third, then one
			// with 2 after the fifth.
			if (valb.getIdCount() < maxIdCount && values.iterator().hasNext())
				continue;
			context.write(key, valb.build());
			valb.clear();
		}
	}
}
