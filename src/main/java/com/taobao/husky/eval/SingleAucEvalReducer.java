/*
 * Computes an AUC per key from Feature records whose score is a bucket index in 0..discretNum.
 * Each record's non-clicks and clicks are added to histograms by bucket. output then sweeps the
 * buckets in ascending order to count click/non-click pairs where the click ranks lower, with ties
 * counted half, and reports one minus that share.
 */
package com.taobao.husky.eval;

import com.taobao.husky.util.TextUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SingleAucEvalReducer extends
		Reducer<LongWritable, Message.Feature, LongWritable, Text> {
	private LongWritable key;

	private enum Counters {
		FEATURE_SCORE_CNT, FEATURE_SCORE_PV, ERROR_INDEX_SCORE, ERROR_NONCLK_CLK
	}

	private int tag = 0;
	private long[] nonclickArray = null;
	private long[] clickArray = null;
	private long clickSum = 0;
	private long nonclickSum = 0;
	private long oldClickSum = 0;
	private long pv = 0;
	private double auc = 0.0;
	private int discretNum = 0;

	@Override
	protected void setup(
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		discretNum = TextUtils.parseInt(conf.get("discretnum"), 1000000);

		// The arrays are allocated once and zeroed per key in reset, so a large discretNum costs a
		// full pass for every key.
		nonclickArray = new long[discretNum + 1];
		clickArray = new long[discretNum + 1];
	}

	protected void reset(LongWritable key, Context context) throws IOException,
			InterruptedException {
		this.key = key;
		clickSum = 0;
		nonclickSum = 0;
		oldClickSum = 0;
		pv = 0;
		auc = 0.0;
		for (int i = 0; i <= discretNum; i++) {
			nonclickArray[i] = 0;
			clickArray[i] = 0;
		}
	}

	protected void update(Message.Feature feature, Context context) throws IOException,
			InterruptedException {
		int index = (int) feature.getScore();
		if (index >= 0 && index <= discretNum) {
			nonclickArray[index] += (feature.getPv() - feature.getP4Pclk());
			clickArray[index] += feature.getP4Pclk();
		} else {
			context.getCounter(Counters.ERROR_INDEX_SCORE).increment(1);
		}
	}

	protected void output(Context context) throws IOException,
			InterruptedException {
		for (int i = 0; i <= discretNum; i++) {
			oldClickSum = clickSum;
			nonclickSum += nonclickArray[i];
			clickSum += clickArray[i];
			// Each non-click in bucket i is paired with the clicks below i plus half of those in
			// i. Example: non-clicks 2,1,0 and clicks 0,1,1 in buckets 0..2 add 0.5 here, giving 1
			// − 0.5/6 ≈ 0.917.
			auc += (oldClickSum + clickSum) * nonclickArray[i] / 2.0;
		}

		// This is zero when the key has no clicks or no non-clicks, and then no AUC is written.
		if (0 != (clickSum * nonclickSum)) {
			auc = 1.0 - auc / (clickSum * nonclickSum);
			context.write(key, new Text(String.valueOf(auc)));
		} else {
			context.getCounter(Counters.ERROR_NONCLK_CLK).increment(1);
		}
	}

	@Override
	protected void reduce(LongWritable key, Iterable<Message.Feature> values,
			Context context) throws IOException, InterruptedException {
		reset(key, context);
		for (Message.Feature value : values) {
			update(value, context);
		}
		output(context);
	}
}
