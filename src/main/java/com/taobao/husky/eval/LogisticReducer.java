/*
 * Totals the nonclick, click and loss fields from every mapper or combiner value. It then writes
 * the mean loss per impression together with the counts, as "logistic" followed by "loss
 * nonclick,click".
 */
package com.taobao.husky.eval;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class LogisticReducer extends Reducer<Text, Text, Text, Text> {

	protected void setup(Context context) throws IOException, InterruptedException {};

	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

		long nonclick = 0;
		long click = 0;
		double loss = 0.0;
		for (Text value : values) {
			String line = value.toString();
			String[] segs = line.split("\001");
			nonclick += Long.valueOf(segs[0]);
			click += Long.valueOf(segs[1]);
			loss += Double.valueOf(segs[2]);
		}
		// Dividing by all impressions turns the summed loss into a per-impression average; for
		// example, loss 2.279 over 3 nonclicks and 1 click gives about 0.570.
		loss = loss / (nonclick + click);
		context.write(new Text("logistic"), new Text(String.valueOf(loss) + " " + String.valueOf(nonclick) + ","
				+ String.valueOf(click)));
	}

	protected void cleanup(Context context) throws IOException, InterruptedException {
	}
}
