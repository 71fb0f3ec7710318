/*
 * Turns each input line into a (bin index, "nonclick\001click") pair for the AUC job. setup reads
 * the field separator, column indexes, bin count and pctr range from the job configuration. map
 * then parses the predicted score, clamps it into [pctrStart, pctrEnd], maps it to one of
 * discretNum + 1 equal-width bins and emits the line's counts under that bin's number. Empty
 * lines, unparsable scores and lines with no positive count are dropped and tallied in counters
 * instead.
 */
package com.taobao.husky.eval;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class AucMapper extends Mapper<NullWritable, Text, Text, Text> {

	enum Counter {
		INSTANCE_NUM, FILTER_NUM, INSTANCE_ERROR, INSTANCE_ARRAY_ERROR, INSTANCE_FORMAT_ERROR
	}

	public String seperatorIn = "", seperatorOut = "";
	public int noclickIndex = 0, clickIndex = 0, pctrIndex = 0, discretNum = 0;
	public double pctrStart = 0.0, pctrEnd = 1.0;

	public StringBuffer buf = new StringBuffer();
	public Text outKey = new Text();
	public Text outVal = new Text();

	/**
	 * Maps the codes "1", "2" and "3" to ^A, ^B and tab; any other code falls back to ^A. The
	 * returned string is later passed to String.split, which treats it as a regular expression.
	 */
	public String SelectSEPERATOR(String curSEPERATOR) {
		// notice: 分隔符输入方式
		// 1 ^A 2 ^B 3 tab 其他
		if (curSEPERATOR.equals("1")) {
			return "\001";
		}
		if (curSEPERATOR.equals("2")) {
			return "\002";
		}
		if (curSEPERATOR.equals("3")) {
			return "\t";
		}
		return "\001";
	}

	protected void setup(Context context) throws IOException, InterruptedException {

		Configuration conf = context.getConfiguration();
		seperatorIn = SelectSEPERATOR(conf.get("seperatorIn"));
		seperatorOut = SelectSEPERATOR(conf.get("seperatorOut"));
		noclickIndex = Integer.parseInt(conf.get("noclickIndex"));
		clickIndex = Integer.parseInt(conf.get("clickIndex"));
		pctrIndex = Integer.parseInt(conf.get("pctrIndex"));
		discretNum = Integer.parseInt(conf.get("discretNum"));
		pctrStart = Double.parseDouble(conf.get("pctrStart"));
		pctrEnd = Double.parseDouble(conf.get("pctrEnd"));
	}

	@Override
	protected void map(NullWritable key, Text value, Context context) throws IOException, InterruptedException {
		String line = value.toString();
		if (null == line || "".equals(line)) {
			context.getCounter(Counter.INSTANCE_ERROR).increment(1);
			return;
		}
		String[] segs = line.split(seperatorIn);
		double pctr = 0;
		try {
			pctr = Double.parseDouble(segs[pctrIndex]);
		} catch (Exception nfe) {
			context.getCounter(Counter.INSTANCE_FORMAT_ERROR).increment(1);
			return;
		}
		
		if (pctr < pctrStart) {
			pctr = pctrStart;
		} else if (pctr > pctrEnd) {
			pctr = pctrEnd;
		}
		
		// Clamping keeps the ratio in [0, 1], so index runs from 0 to discretNum. For example,
		// range 0..1, discretNum 1000 and pctr 0.0237 give 23.7, truncated to bin 23, while pctr
		// 1.0 lands in bin discretNum, which is why the reducer sizes its arrays discretNum + 1.
		int index = (int) (((pctr - pctrStart) * 1.0 / (pctrEnd - pctrStart)) * discretNum);

		long nonclick=0, click=0;
		//filter
		try {
			nonclick = Long.parseLong(segs[noclickIndex]);
			click = Long.parseLong(segs[clickIndex]);
			// A line is kept when at least one count is positive; missing or non-numeric count
			// columns are also counted as filtered.
			if(0>=nonclick&&0>=click){
				context.getCounter(Counter.FILTER_NUM).increment(1);
				return;
			}
		} catch (Exception nfe) {
			context.getCounter(Counter.FILTER_NUM).increment(1);
			return;
		}

		// The value always puts ^A between the counts, whatever seperatorOut is, because the
		// combiner and reducer split on ^A.
		buf.delete(0, buf.length());
		buf.append(nonclick).append("\001").append(click);
		outKey.set(String.valueOf(index));
		outVal.set(buf.toString());
		context.write(outKey, outVal);

	}
}
