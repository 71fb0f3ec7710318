/*
 * Routes every input line to the reducer call for its group, which then does all the parsing. It
 * splits the line on the configured input separator and emits the whole, unchanged line keyed by
 * the group id column, so GroupAucReducer receives all of a group's lines together. setup must run
 * first because map relies on seperatorIn and groupIdIndex from the job configuration.
 */
package com.taobao.husky.eval;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class GroupAucMapper extends Mapper<NullWritable, Text, Text, Text> {

	public String seperatorIn = "", seperatorOut = "";
	public int groupIdIndex = 0, noclickIndex = 0, clickIndex = 0, pctrIndex = 0, discretNum = 0;
	public Text outKey = new Text();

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
		groupIdIndex = Integer.parseInt(conf.get("groupIdIndex"));
		noclickIndex = Integer.parseInt(conf.get("noclickIndex"));
		clickIndex = Integer.parseInt(conf.get("clickIndex"));
		pctrIndex = Integer.parseInt(conf.get("pctrIndex"));
		discretNum = Integer.parseInt(conf.get("discretNum"));
	}

	@Override
	protected void map(NullWritable key, Text value, Context context) throws IOException, InterruptedException {

		String line = value.toString();

		String[] segs = line.split(seperatorIn);

		// A line with fewer columns than groupIdIndex + 1 makes this lookup throw.
		outKey.set(segs[groupIdIndex]);
		context.write(outKey, value);

	}
}
