/*
 * Turns each training Feature record into a score that buckets its click rate into 0..discretNum
 * when clicks lie between 0 and pv, the same range that SingleAucEvalReducer indexes. Records with
 * a non-positive pv, or with more clicks than pv, are counted and dropped.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;
import com.taobao.husky.util.TextUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;

public class SingleFeatureTrainMapper extends Mapper<ByteString, Message.Feature, ByteString, Message.Feature> {
	private enum Counters {
		ERROR_TRAIN_FEATURE, TRAIN_FEATURE
	}
	
	private int discretNum = 0;
	private Message.Feature.Builder fb = Message.Feature.newBuilder();

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		discretNum = TextUtils.parseInt(conf.get("discretnum"), 1000000);
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
	}

	@Override
	protected void map(ByteString key, Message.Feature feature, Context context) throws IOException,
			InterruptedException {
		long pv = feature.getPv();
		long clk = feature.getP4Pclk();
		if (pv > 0 && clk <= pv) {
			context.getCounter(Counters.TRAIN_FEATURE).increment(1);
			// Multiplying before dividing keeps precision under integer division. Example:
			// discretNum 1000000, 3 clicks and 7 pv give 428571.
			long score = discretNum * clk / pv;
			fb.clear().mergeFrom(feature).setScore(score);
			context.write(key, fb.build());
		} else {
			context.getCounter(Counters.ERROR_TRAIN_FEATURE).increment(1);
		}
	}
}
