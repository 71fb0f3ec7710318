/*
 * Sums the nonclick counts, click counts and summed log loss for one key and re-emits them as a
 * single "nonclick\001click\001loss" value. That is the layout LogisticMapper writes and
 * LogisticReducer reads, so partial sums can be merged any number of times before the reducer
 * divides.
 */
package com.taobao.husky.eval;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

public class LogisticCombiner extends MapReduceBase implements Reducer<Text, Text, Text, Text> {

	StringBuffer buf = new StringBuffer();
	Text outVal = new Text();

	public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
			throws IOException {
		long nonclick = 0, click = 0;
		double loss = 0.0;
		while (values.hasNext()) {
			String line = values.next().toString();
			String[] segs = line.split("\001");
			nonclick += Long.valueOf(segs[0]);
			click += Long.valueOf(segs[1]);
			loss  += Double.valueOf(segs[2]);
		}

		buf.delete(0, buf.length());
		// buf is emptied first because it is shared across calls.
		buf.append(nonclick).append("\001").append(click).append("\001").append(loss);
		outVal.set(buf.toString());
		output.collect(key, outVal);
	}
}
