/*
 * Passes evaluation Feature records on under their own key with the score set to -1. Any record
 * whose pv is not positive, or whose clicks exceed pv, is counted and dropped.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;

public class SingleFeatureEvalMapper extends Mapper<ByteString, Message.Feature, ByteString, Message.Feature> {
	private enum Counters {
		ERROR_EVAL_FEATURE, EVAL_FEATURE
	}
	
	/**
	 * The builder is reused for each record; clear() drops the previous record's fields before the
	 * merge.
	 */
	private Message.Feature.Builder fb = Message.Feature.newBuilder();

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
	}

	@Override
	protected void map(ByteString key, Message.Feature feature, Context context) throws IOException,
			InterruptedException {
		long pv = feature.getPv();
		long clk = feature.getP4Pclk();
		// Example: pv 0, or pv 10 with 12 clicks, is rejected; pv 10 with 0 clicks passes.
		if (pv > 0 && clk <= pv) {
			context.getCounter(Counters.EVAL_FEATURE).increment(1);
			// A score of -1 marks an evaluation record. SingleFeatureScoreReducer treats scores
			// of 0 and above as training.
			fb.clear().mergeFrom(feature).setScore(-1);
			context.write(key, fb.build());
		} else {
			context.getCounter(Counters.ERROR_EVAL_FEATURE).increment(1);
		}
	}
}
