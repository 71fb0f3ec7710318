/*
 * Sums the nonclick and click counts that share a pctr bin key and re-emits them as one
 * "nonclick\001click" value. That is the same layout the mapper writes, so applying it zero, one
 * or several times leaves the reducer's totals unchanged.
 */
package com.taobao.husky.eval;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

public class AucCombiner extends MapReduceBase implements Reducer<Text, Text, Text, Text> {

	StringBuffer buf = new StringBuffer();
	Text outVal = new Text();

	public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
			throws IOException {
		long nonclick = 0, click = 0;
		while (values.hasNext()) {
			String line = values.next().toString();
			String[] segs = line.split("\001");
			nonclick += Long.parseLong(segs[0]);
			click += Long.parseLong(segs[1]);
		}

		// buf and outVal are reused across calls, so the buffer is emptied before each value is
		// built.
		buf.delete(0, buf.length());
		buf.append(nonclick).append("\001").append(click);
		outVal.set(buf.toString());
		output.collect(key, outVal);
	}
}
