/*
 * Joins, per feature key, training records (score 0 and up) with evaluation records (score -1),
 * and writes one evaluation record carrying the training score. reset, update and output share the
 * builder, the flags and the score for one key, so they must run in that order. Keys with no
 * evaluation record write nothing.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

public class SingleFeatureScoreReducer extends
		Reducer<ByteString, Message.Feature, ByteString, Message.Feature> {
	private ByteString key;

	private enum Counters {
		FEATURE_SCORE_CNT, FEATURE_SCORE_PV, FEATURE_NO_SCORE_CNT, FEATURE_NO_SCORE_PV
	}

	private Message.Feature.Builder fb = Message.Feature.newBuilder();
	private boolean hasTrain = false;
	private boolean hasEval = false;
	private long score = -1;

	@Override
	protected void setup(Reducer<ByteString, Message.Feature, ByteString, Message.Feature>.Context context)
			throws IOException, InterruptedException {
	}

	protected void reset(ByteString key, Context context) throws IOException,
			InterruptedException {
		this.key = key;
		fb.clear();
		hasTrain = false;
		hasEval = false;
		// A key without a training record is written with score 0, not the field's initial -1.
		score = 0;
	}

	protected void update(Message.Feature feature, Context context) throws IOException,
			InterruptedException {
		// Training scores are 0 and up. Evaluation records carry -1 and are merged field by field.
		if (feature.getScore() >= 0) {
			hasTrain = true;
			// If several training records share a key, the last one seen wins.
			score = feature.getScore();
		} else {
			hasEval = true;
			// Protobuf merging overwrites singular fields with later values, so pv comes from the
			// last evaluation record that sets it rather than from a sum.
			fb.mergeFrom(feature);
		}
	}

	protected void output(Context context) throws IOException,
			InterruptedException {
		if (!hasEval) {
			return;
		}

		if (hasTrain) {
			context.getCounter(Counters.FEATURE_SCORE_CNT).increment(1);
			context.getCounter(Counters.FEATURE_SCORE_PV).increment(
					fb.getPv());
		} else {
			context.getCounter(Counters.FEATURE_NO_SCORE_CNT).increment(1);
			context.getCounter(Counters.FEATURE_NO_SCORE_PV).increment(
					fb.getPv());
		}

		fb.setScore(score);
		context.write(key, fb.build());
	}

	@Override
	protected void reduce(ByteString key, Iterable<Message.Feature> values,
			Context context) throws IOException, InterruptedException {
		reset(key, context);
		for (Message.Feature value : values) {
			update(value, context);
		}
		output(context);
	}
}
