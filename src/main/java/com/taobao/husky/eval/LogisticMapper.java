/*
 * Computes each line's logistic (cross-entropy) loss for its predicted score. setup reads the
 * input separator and the nonclick, click and score columns from the job configuration. map parses
 * them, drops unusable lines, and emits "nonclick\001click\001loss" under the single key "0".
 * Because every record shares that key, one reduce call in LogisticReducer sees all records and
 * can average the loss over all impressions.
 */
package com.taobao.husky.eval;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class LogisticMapper extends Mapper<NullWritable, Text, Text, Text> {

	enum Counter {
		INSTANCE_NUM, FILTER_NUM, INSTANCE_ERROR, INSTANCE_ARRAY_ERROR, INSTANCE_FORMAT_ERROR
	}

	public String seperatorIn = "", seperatorOut = "";
	public int noclickIndex = 0, clickIndex = 0, pctrIndex = 0;

	public StringBuffer buf = new StringBuffer();
	public Text outKey = new Text();
	public Text outVal = new Text();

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
		
		
		long nonclick=0, click=0;
		//filter
		try {
			nonclick = Long.parseLong(segs[noclickIndex]);
			click = Long.parseLong(segs[clickIndex]);
			if(0>=nonclick&&0>=click){
				context.getCounter(Counter.FILTER_NUM).increment(1);
				return;
			}
			// Negative counts are rejected, and pctr must lie strictly between 0 and 1 because
			// log(0) or the log of a negative number would make the loss infinite or NaN.
			if(nonclick<0||click<0||pctr<=0||pctr>=1.0){
				context.getCounter(Counter.FILTER_NUM).increment(1);
				return;
			}
		} catch (Exception nfe) {
			context.getCounter(Counter.FILTER_NUM).increment(1);
			return;
		}

		double loss = 0.0;
		if (nonclick > 0) {
			// Each count is weighted by the negative log of the predicted probability of its
			// outcome. For example, pctr 0.2 with 3 nonclicks and 1 click gives 3*0.223 + 1.609 ≈
			// 2.279.
			loss = loss - nonclick * Math.log(1-pctr);
		}
		if (click > 0) {
			loss  = loss - click * Math.log(pctr);
		}
		
		buf.delete(0, buf.length());
		buf.append(nonclick).append("\001").append(click).append("\001").append(loss);
		// A constant key funnels every record into one group for the reducer.
		outKey.set(String.valueOf(0));
		outVal.set(buf.toString());
		context.write(outKey, outVal);

	}
}
